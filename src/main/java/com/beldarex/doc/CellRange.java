/*
 * Holds a rectangle of cells as its top-left column and row plus a size in cells, with a half-open
 * test for whether a cell lies inside.
 */
package com.beldarex.doc;

/**
 * 单元格范围。
 */
public class CellRange {
	public int col, row;
	public int width, height;

	/**
	 * Text with a colon after its first character is read as two corners, and the size is
	 * inclusive, so columns 2 and 4 give width 3. Any other text is a single cell of size 1 x 1.
	 */
	public CellRange(String range) {
		int delim = range.indexOf(":");
		if (delim > 0) {
			CellPosition c1 = new CellPosition(range.substring(0, delim));
			CellPosition c2 = new CellPosition(range.substring(delim + 1));

			col = c1.col;
			row = c1.row;

			width = c2.col - c1.col + 1;
			height = c2.row - c1.row + 1;
		} else {
			CellPosition pt = new CellPosition(range);
			col = pt.col;
			row = pt.row;

			width = 1;
			height = 1;
		}
	}

	public CellRange(int col, int row, int width, int height) {
		this.col = col;
		this.row = row;
		this.width = width;
		this.height = height;
	}

	public boolean containsPosition(CellPosition pos) {
		return containsCell(pos.col, pos.row);
	}

	/**
	 * Bounds are half-open: with col 2 and width 3, columns 2, 3 and 4 match but 5 does not.
	 */
	public boolean containsCell(int c, int r) {
		if (c >= col && c < col + width && r >= row && r < row + height)
			return true;
		return false;
	}

	public Object clone() {
		return new CellRange(col, row, width, height);
	}

	public CellPosition getTopLeft() {
		return new CellPosition(col, row);
	}

}
