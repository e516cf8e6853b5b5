/*
 * Holds a zero-based column and row, set directly or parsed from a spreadsheet-style name.
 */
package com.beldarex.doc;

/**
 * A cell of a sheet by column and row, from 0; written as in "B3" (column B, row 3).
 */
public class CellPosition {
	public int col;
	public int row;

	public CellPosition(int col, int row) {
		this.col = col;
		this.row = row;
	}

	/** Reads "B3", "AA10" or "b3": letters A to Z, AA ... for the column, then the row from 1. */
	public CellPosition(String name) {
		int i = 0;
		int c = 0;
		for (; i < name.length() && Character.isLetter(name.charAt(i)); i++)
			c = c * 26 + Character.toUpperCase(name.charAt(i)) - 'A' + 1;
		col = c - 1;
		row = Integer.parseInt(name.substring(i)) - 1;
	}
}
