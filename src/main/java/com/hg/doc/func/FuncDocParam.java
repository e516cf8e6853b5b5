/*
 * Gives a run parameter's value, with an optional default that falls back to "".
 */
package com.hg.doc.func;

import com.hg.sql.QueryContext;
import com.hg.sql.SqlSession;
import com.hg.util.HgException;

/**
 * DOC_PARAM(name[, default]), P(...): the value of a parameter of the run, else the parameter's
 * own value, else default ("").
 */
public class FuncDocParam extends DocFunc {

	public Object call(SqlSession session, QueryContext context, Object[] args) throws HgException {
		check("DOC_PARAM", args, 1, 2);
		// With one argument, the default passed on is "".
		return doc(session, context).getParam(arg(args, 0, ""), arg(args, 1, ""));
	}
}
