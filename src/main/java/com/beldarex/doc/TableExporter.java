/*
 * Turns each table of the document into one sheet through abstract hooks that a grid format fills
 * in. writeTable first pads the table's grid, then sets every row height and column width. Then,
 * for each cell inside the grid, it merges the cell's span, styles every place it covers, writes
 * its text and adds a picture over its span. setupSheet is called for a sheet before anything is
 * written to it.
 */
package com.beldarex.doc;

import com.hg.util.IndexUtil;

import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.List;

/**
 * Lays a document of tables out as sheets of rows and columns and hands each sheet, row,
 * column, merged range, cell and picture to the hooks of a grid format: every table of the
 * document (in the paragraphs, then the floating ones) is one sheet; a document without a table
 * gives one empty sheet.
 */
public abstract class TableExporter {
	protected Document2 doc;

	public TableExporter(Document2 doc) {
		this.doc = doc;
	}

	protected abstract void setupSheet(int sheetNum);

	protected abstract void setRowHeight(int index, int height);

	protected abstract void setColumnWidth(int index, int width);

	protected abstract void mergeCells(int row, int col, int row2, int col2);

	/** pos: first column, first row, and the column and row after the last (not a width and height). */
	protected abstract void addImage(PropertyMap owner, Rectangle pos) throws Exception;

	protected abstract void writeCell(PropertyMap element, int r, int c);

	protected abstract void styleCell(PropertyMap element, int r, int c);

	/** Whether the element has text to put in a cell. */
	protected boolean hasValue(PropertyMap element) {
		return element.toString().length() > 0;
	}

	/** Whether the element can only be shown as a picture: a kind that draws itself, or a box drawn with more than a fill and lines. */
	protected boolean isPicture(PropertyMap element) {
		return PropertyMap.isImage(element) || element.shadow.length() > 0;
	}

	public void process() throws Exception {
		List tables = new ArrayList();
		for (int i = 0; i < doc.blocks.size(); i++) {
			Block block = (Block) doc.blocks.get(i);
			for (int j = 0; j < block.children.size(); j++)
				if (block.children.get(j) instanceof TableBox)
					tables.add(block.children.get(j));
		}
		for (int i = 0; i < doc.shapes.size(); i++)
			if (doc.shapes.get(i) instanceof TableBox)
				tables.add(doc.shapes.get(i));
		if (tables.size() == 0)
			setupSheet(0);
		for (int t = 0; t < tables.size(); t++) {
			setupSheet(t);
			writeTable((TableBox) tables.get(t));
		}
	}

	private void writeTable(TableBox table) throws Exception {
		// computeGrid pads the size lists so every cell's place has a size; it changes the table's
		// own rowHeights and colWidths.
		table.computeGrid();
		// 24 and 96 are passed as the defaults for entries toInt cannot read.
		int[] heights = sizes(table.rowHeights, 24);
		int[] widths = sizes(table.colWidths, 96);
		for (int i = 0; i < heights.length; i++)
			setRowHeight(i, heights[i]);
		for (int i = 0; i < widths.length; i++)
			setColumnWidth(i, widths[i]);
		for (int i = 0; i < table.children.size(); i++) {
			PropertyMap cell = (PropertyMap) table.children.get(i);
			if (cell.row < 0 || cell.column < 0 || cell.row >= heights.length || cell.column >= widths.length)
				continue;
			// Spans under 1 count as 1 and are cut at the grid's edge; example: a cell at row 2
			// with rowSpan 3 in a 4-row grid gives row2 4.
			int row2 = Math.min(heights.length, cell.row + Math.max(1, cell.rowSpan));
			int col2 = Math.min(widths.length, cell.column + Math.max(1, cell.colSpan));
			// syncInner gives the element the cell shows, and that element is styled, written and
			// pictured.
			PropertyMap content = cell.syncInner();
			if (row2 - cell.row > 1 || col2 - cell.column > 1)
				mergeCells(cell.row, cell.column, row2 - 1, col2 - 1);
			// Every covered place is styled, so the style reaches each place of a merged area.
			for (int r = cell.row; r < row2; r++)
				for (int c = cell.column; c < col2; c++)
					styleCell(content, r, c);
			if (hasValue(content))
				writeCell(content, cell.row, cell.column);
			if (isPicture(content)) {
				// The element is resized to its span's total width and height before addImage; a
				// picture without a span takes one row and column.
				content.width = sum(widths, cell.column, col2);
				content.height = sum(heights, cell.row, row2);
				// Example: a cell at column 1 spanning 2 columns, at row 0 spanning 1, gives the
				// Rectangle (1, 0, 3, 1).
				addImage(content, new Rectangle(cell.column, cell.row, col2, row2));
			}
		}
	}

	private static int[] sizes(String list, int def) {
		String[] parts = list.split(",");
		int[] values = new int[parts.length];
		for (int i = 0; i < parts.length; i++)
			values[i] = IndexUtil.toInt((Object) parts[i].trim(), def);
		return values;
	}

	private static int sum(int[] values, int from, int to) {
		int s = 0;
		for (int i = from; i < to; i++)
			s += values[i];
		return s;
	}
}
