package com.hg.swing;

import java.util.ArrayList;
import java.util.Map;

import javax.swing.table.AbstractTableModel;

/**
 * A table over a list of maps: column c shows the value under keys[c] and is headed headers[c].
 * Every cell is editable.
 */
public class ArrayTableModel extends AbstractTableModel {

	public String[] keys;
	public String[] headers;
	/** Column classes; null gives Object for every column. */
	public Class[] types;
	public ArrayList rows;

	public ArrayTableModel(String[] keys, String[] headers, Class[] types, ArrayList rows) {
		this.keys = keys;
		this.headers = headers;
		this.types = types;
		this.rows = rows;
	}

	public int getRowCount() {
		return rows.size();
	}

	public int getColumnCount() {
		return keys.length;
	}

	public String getColumnName(int column) {
		return headers[column];
	}

	public Class getColumnClass(int column) {
		return types != null ? types[column] : Object.class;
	}

	public boolean isCellEditable(int row, int column) {
		return true;
	}

	public Object getValueAt(int row, int column) {
		return ((Map) rows.get(row)).get(keys[column]);
	}

	public void setValueAt(Object value, int row, int column) {
		((Map) rows.get(row)).put(keys[column], value);
		fireTableCellUpdated(row, column);
	}
}
