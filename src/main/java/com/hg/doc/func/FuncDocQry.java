/*
 * Executes a statement in the session and hands back whatever the session left in its result.
 */
package com.hg.doc.func;

import com.beldarex.doc.DocContext;
import com.hg.sql.QueryContext;
import com.hg.sql.SqlSession;
import com.hg.util.HgException;

/**
 * DOC_QRY(statement), Q(...): runs a statement (a SELECT over a row set the document names, SET
 * or an expression) in the running document; gives its result, a RowSet for a SELECT.
 */
public class FuncDocQry extends DocFunc {

	public Object call(SqlSession session, QueryContext context, Object[] args) throws HgException {
		check("DOC_QRY", args, 1, 1);
		if (session == null) {
			throw new HgException("DOC_QRY: no session");
		}
		// Without a query context, the statement runs with the handler of the session's
		// DocContext.
		session.execute(arg(args, 0, ""), context != null ? context : DocContext.get(session).getHandler());
		Object result = session.result;
		// The result is cleared after reading, so a later statement's caller never sees this
		// result again.
		session.result = null;
		return result;
	}
}
