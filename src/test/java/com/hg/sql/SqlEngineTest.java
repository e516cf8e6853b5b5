/*
 * Exercises the SQL layer: expressions with variables and registered functions, conditions,
 * statement splitting, and SELECT over a RowSet both directly and through SqlSession.execute. It
 * also checks that bad syntax and failed evaluation raise HgException. Variables and function
 * names are stored in upper case but written in lower case in the queries, so the tests rely on
 * names matching regardless of case.
 */
package com.hg.sql;

import static org.junit.jupiter.api.Assertions.*;

import com.hg.data.RowSet;
import com.hg.util.HgException;
import com.hg.util.RowSetUtil;

import java.sql.Types;
import java.util.Date;

import org.junit.jupiter.api.Test;

class SqlEngineTest {

	/**
	 * A test function registered under TWICE by its class name; it doubles its first argument as
	 * an int.
	 */
	public static class Twice implements SqlFunction {
		public Object call(SqlSession session, QueryContext context, Object[] args) throws HgException {
			return Integer.valueOf(2 * ((Number) args[0]).intValue());
		}
	}

	private static Object eval(QueryContext ctx, String text) throws HgException {
		return new SqlExpression(ctx, text).evaluate(new SqlSession());
	}

	@Test
	void expressionPrecedenceAndFunctions() throws Exception {
		FunctionRegistry.funcClasses.put("TWICE", Twice.class.getName());
		QueryContext ctx = new QueryContext(null);
		ctx.variables.put("PAGE", Long.valueOf(3));

		// With page = 3: twice(3) = 6, 2 * 6 = 12, 1 + 12 = 13, and minus -1 gives 14, typed
		// BIGINT.
		SqlExpression e = new SqlExpression(ctx, "1 + 2 * twice(page) - -1");
		e.evaluate(null);
		assertEquals(Long.valueOf(14), e.value);
		assertEquals(Types.BIGINT, e.type);
		// 9 / 2 does not divide evenly and yields the Double 4.5, while 8 / 4 stays the Long 2.
		assertEquals(Double.valueOf(4.5), eval(ctx, "(1 + 2) * 3 / 2"));
		assertEquals(Long.valueOf(2), eval(ctx, "8 / 4"));
		assertEquals(Long.valueOf(1), eval(ctx, "7 % 3"));
		assertEquals("p3", eval(ctx, "'p' || page"));
		// + joins when a side is non-numeric text ('x' + 5 gives "x5") but adds when the text is a
		// number ('5' + 2 gives 7).
		assertEquals("x5", eval(ctx, "'x' + 5"));
		assertEquals(Long.valueOf(7), eval(ctx, "'5' + 2"));
		e = new SqlExpression(ctx, "date()");
		e.evaluate(null);
		assertEquals(Types.DATE, e.type);
		assertTrue(e.value instanceof Date);
	}

	@Test
	void conditions() throws Exception {
		QueryContext ctx = new QueryContext(null);
		ctx.variables.put("NAME", "anna");
		ctx.variables.put("N", "12");
		ctx.variables.put("NONE", null);
		assertFalse(new SqlCondition(null, "1=2").test(null));
		assertTrue(new SqlCondition(ctx, "n >= 9 AND name LIKE 'an%' AND NOT name = 'bob'").test(null));
		// 1/0 would throw, as the error test shows, so this passes only because OR stops at its
		// true left side.
		assertTrue(new SqlCondition(ctx, "n IN (1, 12) OR 1/0 = 1").test(null));
		assertTrue(new SqlCondition(ctx, "n BETWEEN 10 AND 20 AND none IS NULL AND name IS NOT NULL").test(null));
		// NULL compared with = is not true, even against NULL.
		assertFalse(new SqlCondition(ctx, "NULL = NULL").test(null));
		// The semicolon inside quotes does not split, the trailing empty part is dropped and the
		// parts are trimmed.
		assertEquals(2, SqlParser.splitStatements(" a = 1; 'x;y' ; ").length);
		assertEquals("'x;y'", SqlParser.splitStatements("a; 'x;y'")[1]);
	}

	@Test
	void selectWhereOrderBy() throws Exception {
		RowSet data = RowSetUtil.parse("name,qty\nb,20\na,100\nc,30");
		SqlSession session = new SqlSession();
		RowSet out = RowSetQuery.query(session, data,
				new SelectStatement(new QueryContext(null), "SELECT name, qty * 2 AS dbl FROM data WHERE qty > 20 OR name = 'b' ORDER BY dbl DESC"));
		// qty > 20 keeps a and c, and name = 'b' keeps b, so all three rows stay. dbl is 200, 60
		// and 40, so DESC orders them a, c, b.
		assertEquals(3, out.size());
		assertEquals("name", out.fieldAt(0).name);
		// The alias comes back in upper case, while the plain column keeps its name as written in
		// the data.
		assertEquals("DBL", out.fieldAt(1).name);
		assertEquals(Types.BIGINT, out.fieldAt(1).type);
		assertEquals("a", out.getCellValue(0, 0));
		assertEquals(Long.valueOf(200), out.getCellValue(0, 1));
		assertEquals("b", out.getCellValue(2, 0));

		// through the session: a row set variable in FROM, SET, and the last result kept
		QueryContext ctx = new QueryContext(null);
		ctx.variables.put("DATA", data);
		// The DATA variable supplies the FROM row set, and SET LIMIT = 25 makes a variable the
		// WHERE reads; only b (qty 20) falls under it.
		session.execute("SET LIMIT = 25; SELECT * FROM data WHERE qty < limit ORDER BY 1", ctx);
		RowSet rs = (RowSet) session.result;
		assertEquals(1, rs.size());
		assertEquals("b", rs.getCellValue(0, 0));
		// a line comment may hold a semicolon or an apostrophe
		session.execute("SET LIMIT = 25; -- the limit; it's a row's qty\nSELECT * FROM data WHERE qty < limit", ctx);
		assertEquals(1, ((RowSet) session.result).size());
	}

	@Test
	void errorsRaiseHgException() {
		QueryContext ctx = new QueryContext(null);
		// The message names the unknown function in upper case.
		HgException e = assertThrows(HgException.class, () -> eval(ctx, "nosuch(1)"));
		assertTrue(e.getMessage().contains("NOSUCH"));
		// Syntax errors throw from the constructors, while the last three fail only when
		// evaluated.
		assertThrows(HgException.class, () -> new SqlExpression(ctx, "1 +"));
		assertThrows(HgException.class, () -> new SqlExpression(ctx, "(1 2"));
		assertThrows(HgException.class, () -> new SqlExpression(ctx, "'open"));
		assertThrows(HgException.class, () -> new SelectStatement(ctx, "SELECT a FROM"));
		assertThrows(HgException.class, () -> eval(ctx, "unknown_name + 1"));
		assertThrows(HgException.class, () -> eval(ctx, "1 / 0"));
		assertThrows(HgException.class, () -> eval(ctx, "'a' * 2"));
	}
}
