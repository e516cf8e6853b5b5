/*
 * Stores a named value in the running document's variables.
 */
package com.hg.doc.func;

import com.hg.sql.QueryContext;
import com.hg.sql.SqlSession;
import com.hg.util.HgException;

/**
 * DOC_SET(name, value), S(...): sets a value of the run, which ${name} and DOC_VAL read; gives "".
 */
public class FuncDocSet extends DocFunc {

	public Object call(SqlSession session, QueryContext context, Object[] args) throws HgException {
		check("DOC_SET", args, 2, 2);
		// The value is stored as given, not turned into text, so numbers and row sets keep their
		// type.
		doc(session, context).variables.put(arg(args, 0, ""), args[1]);
		return "";
	}
}
