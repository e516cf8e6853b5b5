/*
 * Gives a property of the running document by name.
 */
package com.hg.doc.func;

import com.hg.sql.QueryContext;
import com.hg.sql.SqlSession;
import com.hg.util.HgException;

/**
 * DOC_META(name), M(name): a property of the running document (title, author ...), "" for none.
 */
public class FuncDocMeta extends DocFunc {

	public Object call(SqlSession session, QueryContext context, Object[] args) throws HgException {
		check("DOC_META", args, 1, 1);
		// A missing argument cannot occur here after check, so the "" default only covers a null
		// argument.
		return doc(session, context).getProperty(arg(args, 0, ""));
	}
}
