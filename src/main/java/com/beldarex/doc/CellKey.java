/*
 * Serves as an immutable map key for a cell: equals compares row and column and hashCode mixes
 * them, e.g. row 2, column 5 hashes to 67.
 */
package com.beldarex.doc;

/**
 * The place of a cell in a sheet's grid: its row and column, equal for equal places.
 */
public class CellKey {
	public final int row;
	public final int column;

	public CellKey(int row, int column) {
		this.row = row;
		this.column = column;
	}

	public boolean equals(Object o) {
		return o instanceof CellKey && ((CellKey) o).row == row && ((CellKey) o).column == column;
	}

	public int hashCode() {
		return row * 31 + column;
	}
}
