package com.hg.sql;

import com.hg.util.HgException;

/**
 * A function an expression can call; the classes named in FunctionRegistry.funcClasses implement
 * it and have a public no-argument constructor.
 */
public interface SqlFunction {

	/**
	 * @param session the session evaluating (may be null)
	 * @param context the expression's context (may be null)
	 * @param args the evaluated arguments
	 */
	Object call(SqlSession session, QueryContext context, Object[] args) throws HgException;
}
