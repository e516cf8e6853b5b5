/*
 * Writes CSV through RowSetUtil. write walks each paragraph's children, then the floating shapes.
 * Tables print all their cell rows, consecutive text runs are joined into one single-cell row, and
 * any other node prints its text as a row.
 */
package com.beldarex.doc;

import com.hg.util.RowSetUtil;

import java.io.PrintWriter;
import java.util.List;

/**
 * Writes a document as comma separated values: each table as its rows of cells, every other
 * paragraph or floating element with text as a row of one cell.
 */
public class CsvWriter {
	private Document2 doc;
	private PrintWriter out;

	public CsvWriter(Document2 doc, PrintWriter out) {
		this.doc = doc;
		this.out = out;
	}

	public void write() {
		for (int i = 0; i < doc.blocks.size(); i++)
			writeNodes(((Block) doc.blocks.get(i)).children);
		// Floating shapes come after all paragraphs.
		writeNodes(doc.shapes);
		out.flush();
	}

	/** Text before a table, and the text of a paragraph, is one row. */
	private void writeNodes(List nodes) {
		StringBuffer text = new StringBuffer();
		for (int i = 0; i < nodes.size(); i++) {
			Object node = nodes.get(i);
			if (node instanceof TableBox) {
				// Pending run text is written before the table so the output keeps document order.
				writeRow(text.toString());
				text.setLength(0);
				out.println(RowSetUtil.arrayToString(TextWriter.cellTexts((TableBox) node)));
			} else if (node instanceof TextRun) {
				text.append(node.toString());
			} else {
				writeRow(text.toString());
				text.setLength(0);
				writeRow(node.toString());
			}
		}
		writeRow(text.toString());
	}

	private void writeRow(String cell) {
		// Blank or whitespace-only rows are skipped, so a paragraph with no text writes nothing.
		if (cell.trim().length() > 0)
			out.println(RowSetUtil.arrayToString(new String[][] { { cell } }));
	}
}
