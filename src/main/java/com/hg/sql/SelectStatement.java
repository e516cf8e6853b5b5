/*
 * Parses a SELECT into select items, an optional FROM name, a WHERE tree and ORDER BY keys, token
 * by token with SqlParser. Any text left over is rejected. RowSetQuery then runs the parsed
 * statement, using the context given here.
 */
package com.hg.sql;

import com.hg.util.HgException;

import java.util.ArrayList;
import java.util.List;

/**
 * A parsed SELECT: SELECT * | expr [[AS] alias], ... [FROM name] [WHERE condition]
 * [ORDER BY expr|alias|position [ASC|DESC], ...].
 */
public class SelectStatement {

	final QueryContext context;
	/** Select items: {Node, output name or null, source text}; empty for * */
	final List items = new ArrayList();
	/** Sort keys: {Node, Boolean descending} */
	final List order = new ArrayList();
	String from;
	SqlParser.Node where;

	public SelectStatement(QueryContext context, String sql) throws HgException {
		this.context = context;
		SqlParser p = new SqlParser(sql);
		p.expect("SELECT");
		if (!p.accept("*")) {
			do {
				// The token start before and after the expression frames its source text, kept as
				// the fallback column name.
				int start = p.start;
				SqlParser.Node n = p.parseExpression();
				String text = p.source(start, p.start);
				String alias = null;
				boolean as = p.accept("AS");
				// A name after an item is taken as its alias even without AS, unless it is a
				// clause keyword; "SELECT a b" names column a as b. A quoted name is always an
				// alias, and AS followed by anything else is an error.
				if (p.type == SqlParser.QNAME || p.type == SqlParser.NAME && !p.is("FROM") && !p.is("WHERE") && !p.is("ORDER")) {
					alias = p.token;
					p.next();
				} else if (as) {
					throw p.error("alias expected");
				}
				items.add(new Object[] {n, alias, text});
			} while (p.accept(","));
		}
		if (p.accept("FROM")) {
			if (p.type != SqlParser.NAME && p.type != SqlParser.QNAME) {
				throw p.error("row set name expected");
			}
			// The FROM name is only recorded; RowSetQuery does not look at it.
			from = p.token;
			p.next();
		}
		if (p.accept("WHERE")) {
			where = p.parseExpression();
		}
		if (p.accept("ORDER")) {
			p.expect("BY");
			do {
				SqlParser.Node n = p.parseExpression();
				// Ascending is the default; an explicit ASC is simply consumed.
				boolean desc = p.accept("DESC");
				if (!desc) {
					p.accept("ASC");
				}
				order.add(new Object[] {n, Boolean.valueOf(desc)});
			} while (p.accept(","));
		}
		// Trailing tokens such as a second statement are rejected.
		if (p.type != SqlParser.END) {
			throw p.error("end of statement expected");
		}
	}
}
