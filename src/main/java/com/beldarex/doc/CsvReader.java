/*
 * Builds a Document2 from CSV text. HexUtil parses the rows, blank lines are dropped, and a
 * TableBox grid is sized to the row count by the widest row. The cells are then filled by their
 * row and column, and the table is placed in a single paragraph block.
 */
package com.beldarex.doc;

import com.hg.util.HexUtil;
import com.hg.util.HttpUtil;

import java.io.IOException;
import java.io.Reader;
import java.util.List;

/**
 * Opens CSV text as a document holding one table, a cell for each value.
 */
public class CsvReader {
	private static final int COLUMN_WIDTH = 96;
	private static final int ROW_HEIGHT = 24;

	/** Empty lines are left out; a row shorter than the widest has empty cells at its end. */
	public Document2 read(Reader reader) throws IOException {
		List rows = HexUtil.parseTable(HttpUtil.readAll(reader));
		// Removal runs backwards so that earlier indexes stay valid.
		for (int i = rows.size() - 1; i >= 0; i--) {
			List row = (List) rows.get(i);
			// A blank line parses as one empty value.
			if (row.size() == 1 && ((String) row.get(0)).length() == 0)
				rows.remove(i);
		}
		int cols = 0;
		for (int i = 0; i < rows.size(); i++)
			cols = Math.max(cols, ((List) rows.get(i)).size());
		Document2 doc = new Document2();
		doc.properties.put("view", "table");
		doc.body.sizeMode = "autosize";
		// Input with no values gives a document with no table.
		if (cols == 0)
			return doc;
		TableBox table = new TableBox(doc);
		table.initGrid(rows.size(), cols, COLUMN_WIDTH, ROW_HEIGHT);
		for (int i = 0; i < table.children.size(); i++) {
			PropertyMap cell = (PropertyMap) table.children.get(i);
			List row = (List) rows.get(cell.row);
			// Cells past the end of a short row keep no text.
			if (cell.column < row.size())
				cell.setString((String) row.get(cell.column));
		}
		Block block = new Block(doc);
		table.parent = block;
		block.children.add(table);
		doc.blocks.add(block);
		return doc;
	}
}
