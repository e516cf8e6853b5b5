/*
 * Writes a document as plain text through one PrintWriter held in a field while write runs. The
 * blocks come first, one line per block, with tables written as row lines where they stand; the
 * floating shapes follow. cellTexts places a table's cells on a grid by their row and column
 * numbers. The writer is flushed but not closed.
 */
package com.beldarex.doc;

import java.io.PrintWriter;
import java.util.List;

/**
 * Writes a document as plain text: a line for each paragraph, a line for each table row with
 * its cells separated by tabs, then the text of the floating elements.
 */
public class TextWriter {
	private PrintWriter out;

	public void write(Document2 doc, PrintWriter out) {
		this.out = out;
		writeNodes(doc.blocks);
		for (int i = 0; i < doc.shapes.size(); i++) {
			PropertyMap box = (PropertyMap) doc.shapes.get(i);
			if (box instanceof TableBox)
				writeTable((TableBox) box);
			else if (box.toString().length() > 0)
				out.println(box.toString());
		}
		out.flush();
	}

	/** The paragraphs of nodes; a table in a paragraph ends the line before it. */
	private void writeNodes(List nodes) {
		for (int i = 0; i < nodes.size(); i++) {
			Block block = (Block) nodes.get(i);
			StringBuffer line = new StringBuffer();
			boolean table = false;
			for (int j = 0; j < block.children.size(); j++) {
				Object child = block.children.get(j);
				if (child instanceof TableBox) {
					if (line.length() > 0)
						out.println(line);
					line.setLength(0);
					writeTable((TableBox) child);
					table = true;
				} else {
					line.append(child.toString());
				}
			}
			// A block with no text and no table still writes an empty line, so blank paragraphs
			// are kept; a block ending in a table adds no extra line.
			if (line.length() > 0 || !table)
				out.println(line);
		}
	}

	private void writeTable(TableBox table) {
		String[][] cells = cellTexts(table);
		for (int r = 0; r < cells.length; r++) {
			StringBuffer line = new StringBuffer();
			for (int c = 0; c < cells[r].length; c++)
				line.append(c > 0 ? "\t" : "").append(cells[r][c].replace('\n', ' '));
			out.println(line);
		}
	}

	/** The text of each cell of the table at its row and column; "" where no cell starts. */
	static String[][] cellTexts(TableBox table) {
		int rows = 0, cols = 0;
		for (int i = 0; i < table.children.size(); i++) {
			PropertyMap cell = (PropertyMap) table.children.get(i);
			// The grid is as large as the highest row and column numbers used; e.g. a single cell
			// at row 2, column 1 makes it 3 rows by 2 columns.
			rows = Math.max(rows, cell.row + 1);
			cols = Math.max(cols, cell.column + 1);
		}
		String[][] cells = new String[rows][cols];
		for (int r = 0; r < rows; r++)
			java.util.Arrays.fill(cells[r], "");
		for (int i = 0; i < table.children.size(); i++) {
			PropertyMap cell = (PropertyMap) table.children.get(i);
			if (cell.row >= 0 && cell.column >= 0)
				cells[cell.row][cell.column] = cell.toString();
		}
		return cells;
	}
}
