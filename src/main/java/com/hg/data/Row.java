/*
 * A row keeps its cell values in a list that grows on demand. It asks its RowSet for the field
 * count and for name lookups, so the row always reflects the set's current fields.
 */
package com.hg.data;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * One row of a RowSet; cells are addressed by field index or field name.
 */
public class Row {

	private final RowSet rowSet;
	private final List values = new ArrayList();

	Row(RowSet rowSet) {
		this.rowSet = rowSet;
	}

	public int fieldSize() {
		return rowSet.fieldSize();
	}

	/**
	 * Null for a cell never set.
	 */
	public Object get(int i) {
		// Cells beyond the list, such as fields added after the row was filled, read as null
		// rather than failing.
		return i < values.size() ? values.get(i) : null;
	}

	public void set(int i, Object value) {
		// Pads with nulls up to index i: set(3, x) on an empty row gives [null, null, null, x].
		while (values.size() <= i) {
			values.add(null);
		}
		values.set(i, value);
	}

	/**
	 * Sets the cell of the named field; an unknown name is an error.
	 */
	public void set(String name, Object value) {
		// The lookup ignores case, so "name" sets the field named "NAME".
		int i = rowSet.indexOf(name);
		if (i < 0) {
			throw new IllegalArgumentException("Unknown field: " + name);
		}
		set(i, value);
	}

	/**
	 * Field name to cell value, in a new map.
	 */
	public HashMap toMap() {
		HashMap map = new HashMap();
		// The loop runs over the set's fields, not the stored values, so every field gets a key,
		// with null for unset cells. Of two fields sharing a name, the later one's value wins.
		for (int i = 0; i < fieldSize(); i++) {
			map.put(rowSet.fieldAt(i).name, get(i));
		}
		return map;
	}
}
