package com.hg.sql;

import com.hg.data.RowSet;
import com.hg.util.HgException;
import com.hg.util.RowSetUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * The session a run carries: its variables, the contexts bound to it (such as the document
 * context) and the result of the last statement executed. It needs no database.
 */
public class SqlSession {

	public Object result;
	public Map contexts = new HashMap();
	public Map variables = new HashMap();

	/**
	 * Runs the statements of sql in turn; result holds the last one's value. A statement is a
	 * SELECT (its FROM names a row set, or row set text, the context resolves; without FROM it
	 * reads one empty row), SET name = expression (a session variable), or an expression.
	 */
	public void execute(String sql, QueryContext context) throws HgException {
		String[] statements = SqlParser.splitStatements(sql);
		for (int i = 0; i < statements.length; i++) {
			String st = statements[i];
			SqlParser p = new SqlParser(st);
			if (p.is("SELECT")) {
				SelectStatement select = new SelectStatement(context, st);
				RowSet rs;
				if (select.from == null) {
					rs = new RowSet();
					rs.add();
				} else {
					SqlParser.Node ref = new SqlParser.Node(SqlParser.REF, null, null);
					ref.name = select.from;
					Object v = new SqlExpression(context, ref).evaluate(this);
					if (v instanceof String) {
						v = RowSetUtil.parse((String) v);
					}
					if (!(v instanceof RowSet)) {
						throw new HgException("Not a row set: " + select.from);
					}
					rs = (RowSet) v;
				}
				result = RowSetQuery.query(this, rs, select);
			} else if (p.accept("SET")) {
				if (p.type != SqlParser.NAME && p.type != SqlParser.QNAME) {
					throw p.error("variable name expected");
				}
				String name = p.token;
				p.next();
				p.expect("=");
				SqlParser.Node n = p.parseExpression();
				if (p.type != SqlParser.END) {
					throw p.error("end of statement expected");
				}
				result = new SqlExpression(context, n).evaluate(this);
				variables.put(name, result);
			} else {
				result = new SqlExpression(context, st).evaluate(this);
			}
		}
	}

	/**
	 * Drops the variables, contexts and result.
	 */
	public void close() {
		variables.clear();
		contexts.clear();
		result = null;
	}
}
