/*
 * Wraps a parsed expression with a yes/no test.
 */
package com.hg.sql;

import com.hg.util.HgException;

/**
 * A boolean expression, such as a template's condition.
 */
public class SqlCondition extends SqlExpression {

	public SqlCondition(QueryContext context, String text) throws HgException {
		super(context, text);
	}

	/**
	 * Evaluates and tells whether the result counts as true (see SqlExpression.toBoolean).
	 */
	public boolean test(SqlSession session) throws HgException {
		// A null result, or text other than "true" or a nonzero number, counts as false.
		return toBoolean(evaluate(session));
	}
}
