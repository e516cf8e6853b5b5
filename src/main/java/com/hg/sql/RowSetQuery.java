/*
 * Evaluates a parsed SELECT against a RowSet in three passes. WHERE filters the rows, ORDER BY
 * sorts the survivors on keys computed once per row, and the select items project them into a new
 * RowSet. All expressions share one evaluator that uses the statement's context, so field names of
 * the current row come before other names.
 */
package com.hg.sql;

import com.hg.data.Field;
import com.hg.data.Row;
import com.hg.data.RowSet;
import com.hg.util.HgException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Runs a SELECT over an in-memory RowSet, whatever its FROM names.
 */
public class RowSetQuery {

	/**
	 * The rows of rs that pass WHERE, sorted by ORDER BY (stable), projected to the select items
	 * as a new RowSet. In an expression, the row's fields come before other names.
	 */
	public static RowSet query(SqlSession session, RowSet rs, SelectStatement select) throws HgException {
		// The root is null because this evaluator only runs eval on nodes passed in explicitly.
		SqlExpression ev = new SqlExpression(select.context, (SqlParser.Node) null);
		List kept = new ArrayList();
		for (int i = 0; i < rs.size(); i++) {
			// The condition passes through toBoolean, so a null or unknown result drops the row.
			if (select.where == null || SqlExpression.toBoolean(ev.eval(select.where, session, rs, rs.get(i)))) {
				kept.add(rs.get(i));
			}
		}
		final int keys = select.order.size();
		if (keys > 0) {
			final boolean[] desc = new boolean[keys];
			SqlParser.Node[] nodes = new SqlParser.Node[keys];
			for (int k = 0; k < keys; k++) {
				Object[] o = (Object[]) select.order.get(k);
				nodes[k] = orderNode(select, rs, (SqlParser.Node) o[0]);
				desc[k] = ((Boolean) o[1]).booleanValue();
			}
			// Each entry holds the row's sort-key values followed by the row itself in the last
			// slot, so keys are evaluated once per row rather than at every comparison.
			List sorted = new ArrayList();
			for (int i = 0; i < kept.size(); i++) {
				Object[] entry = new Object[keys + 1];
				entry[keys] = kept.get(i);
				for (int k = 0; k < keys; k++) {
					entry[k] = ev.eval(nodes[k], session, rs, (Row) kept.get(i));
				}
				sorted.add(entry);
			}
			// Collections.sort is stable, so rows with equal keys keep their original order.
			Collections.sort(sorted, new Comparator() {
				public int compare(Object a, Object b) {
					for (int k = 0; k < keys; k++) {
						int c = SqlExpression.compare(((Object[]) a)[k], ((Object[]) b)[k]);
						if (c != 0) {
							// Descending reverses only the key that differs; since compare puts
							// null first, nulls go last on a descending key.
							return desc[k] ? -c : c;
						}
					}
					return 0;
				}
			});
			kept.clear();
			for (int i = 0; i < sorted.size(); i++) {
				kept.add(((Object[]) sorted.get(i))[keys]);
			}
		}
		List fields = new ArrayList();
		RowSet out = new RowSet(fields);
		// For *, every field is copied by position with its name and type.
		if (select.items.isEmpty()) {
			for (int j = 0; j < rs.fieldSize(); j++) {
				Field f = new Field(rs.fieldAt(j).name);
				f.type = rs.fieldAt(j).type;
				fields.add(f);
			}
			for (int i = 0; i < kept.size(); i++) {
				Row from = (Row) kept.get(i);
				Row row = out.add();
				for (int j = 0; j < fields.size(); j++) {
					row.set(j, from.get(j));
				}
			}
			return out;
		}
		boolean[] typed = new boolean[select.items.size()];
		for (int j = 0; j < select.items.size(); j++) {
			Object[] item = (Object[]) select.items.get(j);
			SqlParser.Node n = (SqlParser.Node) item[0];
			// A bare field reference keeps the field's name and type; otherwise the alias, or else
			// the item's source text such as "price * 2", names the column.
			int src = n.kind == SqlParser.REF ? rs.indexOf(n.name) : -1;
			Field f = new Field(item[1] != null ? (String) item[1] : src >= 0 ? rs.fieldAt(src).name : (String) item[2]);
			if (src >= 0) {
				f.type = rs.fieldAt(src).type;
				typed[j] = true;
			}
			fields.add(f);
		}
		for (int i = 0; i < kept.size(); i++) {
			Row row = out.add();
			for (int j = 0; j < fields.size(); j++) {
				Object v = ev.eval((SqlParser.Node) ((Object[]) select.items.get(j))[0], session, rs, (Row) kept.get(i));
				row.set(j, v);
				// A computed column takes its type from its first non-null value; for values null,
				// 3, 5 it becomes BIGINT at the second row.
				if (!typed[j] && v != null) {
					out.fieldAt(j).type = SqlExpression.typeOf(v);
					typed[j] = true;
				}
			}
		}
		return out;
	}

	/**
	 * An ORDER BY key given as a select position (1 first) or as an alias that is no field of the
	 * row set stands for that select item.
	 */
	private static SqlParser.Node orderNode(SelectStatement select, RowSet rs, SqlParser.Node n) throws HgException {
		// With *, there are no items to refer to, so keys are evaluated as written.
		if (select.items.isEmpty()) {
			return n;
		}
		// A whole-number literal is a 1-based item position: with items a, b, ORDER BY 2 sorts by
		// b, and 0 or 3 raises HgException.
		if (n.kind == SqlParser.LIT && n.value instanceof Long) {
			int pos = ((Long) n.value).intValue();
			if (pos < 1 || pos > select.items.size()) {
				throw new HgException("ORDER BY position out of range: " + pos);
			}
			return (SqlParser.Node) ((Object[]) select.items.get(pos - 1))[0];
		}
		// A name that is a real field wins over an alias with the same name.
		if (n.kind == SqlParser.REF && rs.indexOf(n.name) < 0) {
			for (int j = 0; j < select.items.size(); j++) {
				Object[] item = (Object[]) select.items.get(j);
				if (n.name.equals(item[1])) {
					return (SqlParser.Node) item[0];
				}
			}
		}
		return n;
	}
}
