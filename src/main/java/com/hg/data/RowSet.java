/*
 * Holds an ordered field list and an ordered list of Row objects. Rows are made only through add,
 * which ties each row to this set. Rows read the field count and field names back from the set.
 */
package com.hg.data;

import java.util.ArrayList;
import java.util.List;

/**
 * A table of named, typed columns (Field) and rows (Row). The field list passed in is kept, not
 * copied, so fields added to it later belong to the set.
 */
public class RowSet {

	private final List fields;
	private final List rows = new ArrayList();

	public RowSet() {
		this(new ArrayList());
	}

	public RowSet(List fields) {
		this.fields = fields;
	}

	public int fieldSize() {
		return fields.size();
	}

	public Field fieldAt(int i) {
		return (Field) fields.get(i);
	}

	/**
	 * Index of the field with this name, ignoring case; -1 when there is none.
	 */
	public int indexOf(String name) {
		for (int i = 0; i < fields.size(); i++) {
			// The first case-insensitive match wins, so of two fields "A" and "a", only the first
			// is ever found.
			if (fieldAt(i).name.equalsIgnoreCase(name)) {
				return i;
			}
		}
		return -1;
	}

	public int size() {
		return rows.size();
	}

	public Row get(int i) {
		return (Row) rows.get(i);
	}

	/**
	 * Appends an empty row and returns it.
	 */
	public Row add() {
		Row row = new Row(this);
		rows.add(row);
		return row;
	}

	public Object getCellValue(int row, int col) {
		// A row index out of range throws. A column beyond what the row stored gives null through
		// Row.get.
		return get(row).get(col);
	}
}
