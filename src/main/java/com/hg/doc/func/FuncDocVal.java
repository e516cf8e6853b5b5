/*
 * Resolves a dotted name through the document's value lookup.
 */
package com.hg.doc.func;

import com.hg.sql.QueryContext;
import com.hg.sql.SqlSession;
import com.hg.util.HgException;

/**
 * DOC_VAL(name), V(name): the value of a name in the running document, as a name in an
 * expression has it (a parameter, an xdata field, a loop's "i", "param.x", "e.width" ...).
 */
public class FuncDocVal extends DocFunc {

	public Object call(SqlSession session, QueryContext context, Object[] args) throws HgException {
		check("DOC_VAL", args, 1, 1);
		// Appending ".." guarantees at least three parts: "i" gives ["i", "", ""], "param.x" gives
		// ["param", "x", "", ""], and "a.b.c" gives ["a", "b", "c", "", ""]. Parts after the third
		// are ignored, and the first part is lowercased.
		String[] parts = (arg(args, 0, "") + "..").split("\\.", -1);
		return doc(session, context).lookupValue(session, parts[0].toLowerCase(), parts[1], parts[2]);
	}
}
