/*
 * Converts an Excel 97-2003 stream into a Document2 in table view with an autosized body. read
 * walks the visible sheets and hands each one to readSheet. readSheet builds a TableBox of "cell"
 * PropertyMaps, each holding one block with one text run. It then adds merged-region spans and the
 * comma-separated column widths and row heights in pixels. Sheets whose table ends up with no
 * cells are dropped.
 */
package com.beldarex.doc;

import java.io.InputStream;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFFont;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.util.CellRangeAddress;

/**
 * Opens an Excel 97-2003 workbook (POI HSSF): every visible sheet that has cells becomes a named
 * table in a paragraph of its own, a cell for each cell, with its text as Excel shows it and its
 * font.
 */
public class XlsReader {

	public Document2 read(InputStream in) throws Exception {
		HSSFWorkbook book = new HSSFWorkbook(in);
		Document2 doc = new Document2();
		doc.properties.put("view", "table");
		doc.body.sizeMode = "autosize";
		DataFormatter formatter = new DataFormatter();
		// Sheet indexes count hidden sheets too, so the index s, not a count of shown tables, is
		// what getSheetName needs.
		for (int s = 0; s < book.getNumberOfSheets(); s++) {
			if (book.isSheetHidden(s))
				continue;
			TableBox table = readSheet(doc, book, book.getSheetAt(s), formatter);
			// A sheet with no cell objects at all adds no block, so empty sheets leave no empty
			// table behind.
			if (table.children.size() > 0) {
				table.name = book.getSheetName(s);
				Block block = new Block(doc);
				table.parent = block;
				block.children.add(table);
				doc.blocks.add(block);
			}
		}
		return doc;
	}

	private TableBox readSheet(Document2 doc, HSSFWorkbook book, HSSFSheet sheet, DataFormatter formatter) {
		TableBox table = new TableBox(doc);
		// rows and cols end as one past the highest row and column index that held a cell, so the
		// size lists cover only the used area. For example, a last cell at row 9, column 2 gives
		// 10 rows and 3 columns.
		int rows = 0, cols = 0;
		for (int r = 0; r <= sheet.getLastRowNum(); r++) {
			HSSFRow row = sheet.getRow(r);
			if (row == null)
				continue;
			// getLastCellNum is one past the last cell index, and it is negative for a row without
			// cells, so the loop then does not run.
			for (int c = 0; c < row.getLastCellNum(); c++) {
				HSSFCell cell = row.getCell(c);
				if (cell == null)
					continue;
				PropertyMap box = new PropertyMap(doc);
				box.type = "cell";
				box.parent = table;
				box.row = r;
				box.column = c;
				Block block = new Block(doc);
				block.parent = box;
				TextRun run = block.newRun();
				run.text = formatter.formatCellValue(cell);
				HSSFFont font = cell.getCellStyle().getFont(book);
				run.fontName = XFont.toInnerName(font.getFontName());
				// Points to pixels at 4/3, in integer arithmetic: 11 pt gives 44 / 3 = 14, and 10
				// pt gives 13.
				run.fontSize = font.getFontHeightInPoints() * 4 / 3;
				run.bold = font.getBoldweight() >= Font.BOLDWEIGHT_BOLD;
				run.italic = font.getItalic();
				run.underline = font.getUnderline() != Font.U_NONE ? 1 : 0;
				run.strike = font.getStrikeout();
				box.children.add(block);
				table.children.add(box);
				rows = Math.max(rows, r + 1);
				cols = Math.max(cols, c + 1);
			}
		}
		for (int i = 0; i < sheet.getNumMergedRegions(); i++) {
			CellRangeAddress range = sheet.getMergedRegion(i);
			// Spans are set only on the cell at the region's top-left corner, and only when
			// getCell finds one there. The other covered cells stay in the table as they are.
			PropertyMap cell = table.getCell(range.getFirstRow(), range.getFirstColumn());
			if (cell != null) {
				cell.rowSpan = range.getLastRow() - range.getFirstRow() + 1;
				cell.colSpan = range.getLastColumn() - range.getFirstColumn() + 1;
			}
		}
		// Sizes: a column width is in 1/256 of a character (8 pixels), a row height in points.
		StringBuffer sb = new StringBuffer();
		table.width = 0;
		for (int c = 0; c < cols; c++) {
			// 256 units per character and 8 pixels per character: a width of 2560 gives 80 pixels.
			// Division truncates, so 300 gives 9.
			int w = sheet.getColumnWidth(c) * 8 / 256;
			sb.append(c > 0 ? "," : "").append(w);
			table.width += w;
		}
		table.colWidths = sb.toString();
		sb.setLength(0);
		table.height = 0;
		for (int r = 0; r < rows; r++) {
			HSSFRow row = sheet.getRow(r);
			// A missing row takes the sheet's default height. A 15 pt row becomes 20 pixels, and
			// 12.75 pt rounds to 17.
			int h = Math.round((row != null ? row.getHeightInPoints() : sheet.getDefaultRowHeightInPoints()) * 4 / 3);
			sb.append(r > 0 ? "," : "").append(h);
			table.height += h;
		}
		table.rowHeights = sb.toString();
		return table;
	}
}
