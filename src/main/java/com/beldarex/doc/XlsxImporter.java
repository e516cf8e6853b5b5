/*
 * Imports a spreadsheet workbook into a Document2 of tables, with one block per visible, non-empty
 * sheet, and can also turn the first table into a simple XML tree. read2 unpacks the archive to a
 * temporary directory, loads shared strings and cell styles into fields, then reads each sheet
 * through readSheet, which looks both up by index. Those fields must therefore be filled before
 * any sheet is read. The directory is deleted in a finally block even when reading fails.
 */
package com.beldarex.doc;

import com.hg.util.Base64Util;
import com.hg.util.DateUtil;
import com.hg.util.IndexUtil;
import com.hg.util.XmlUtil;

import java.awt.Point;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class XlsxImporter {

	/**
	 * Text of each si entry in file order, indexed by the value of cells of type s.
	 */
	private String[] sharedStrings;
	/**
	 * One map per cellXfs entry holding font properties and numFmtId, indexed by a cell's s
	 * attribute.
	 */
	private List cellStyles;
	private static final int SECONDS_PER_MINUTE = 60;
	private static final int MINUTES_PER_HOUR = 60;
	private static final int HOURS_PER_DAY = 24;
	private static final int SECONDS_PER_DAY = 
		(HOURS_PER_DAY * MINUTES_PER_HOUR * SECONDS_PER_MINUTE); //86400
	private static final long MILLIS_PER_DAY = 86400000L;
	// column XFD is the last column a worksheet can address
	private static final int MAX_COLUMNS = 16384;
	
	public Document2 read2(InputStream inputStream) throws Exception {
		String dirPath = null;
		try {
			dirPath = ZipUtil.extract(inputStream);
			Document2 document = new Document2();
			document.properties.put("view", "table");
			document.body.sizeMode = "autosize";
			List elements;
			// Without this file the array is empty, so readSheet's bounds check skips every string
			// lookup.
			if (new File(dirPath+"xl/sharedStrings.xml").exists()) {
				Document saxDoc = XmlUtil.createSAXReader().read(
					new FileInputStream(dirPath+"xl/sharedStrings.xml"));
				elements = saxDoc.getRootElement().elements("si");
				sharedStrings = new String[elements.size()];
				for (int i=0; i<elements.size(); ++i) {
					sharedStrings[i] = readSharedString((Element)(elements.get(i)));
				}
			} else {
				sharedStrings = new String[]{};
			}
			loadStyles(dirPath);
			
			Document saxDoc = null;
			elements = XmlUtil.createSAXReader().read(
				new FileInputStream(dirPath+"xl/workbook.xml")).getRootElement().
					element("sheets").elements();
			for (int i=0; i<elements.size(); ++i) {
				// The sheet file is chosen by position i, so the first entry reads sheet1.xml.
				if (((Element)elements.get(i)).attributeValue("state", "")
						.equals("hidden")) {
					continue;
				}
				TableBox table = readSheet(document, dirPath, i);
				// Sheets with no rows or no columns yield no block.
				if (table.width > 0 && table.height > 0) {
					Block block = new Block(document);
					table.name = ((Element)elements.get(i)).attributeValue("name");
					document.blocks.add(block);
					block.children.add(table);
				}
			}
			return document;
		} finally {
			if (dirPath != null) {
				Base64Util.deleteDirectory(dirPath);
			}
		}
	}

	private String readSharedString(Element si) {
		StringBuffer sb = new StringBuffer();
		appendText(sb, si);
		return sb.toString();
	}
	
	private void appendText(StringBuffer sb, Element parent) {
		// Recurses through every child, so all t elements under an entry are joined in document
		// order, as with rich text split into several runs.
		if (!parent.getName().equals("t")) {
			Iterator iter = parent.elementIterator();
			while (iter.hasNext()) {
				appendText(sb, (Element)iter.next());
			}
		} else {
			sb.append(parent.getText());
		}
	}

	private void loadStyles(String dirPath) throws FileNotFoundException,
			DocumentException {
		cellStyles = new ArrayList();
		Element root = XmlUtil.createSAXReader().read(
			new FileInputStream(dirPath+"xl/styles.xml")).getRootElement();
		List elements = root.element("fonts").elements();
		List innerFonts = new ArrayList();
		// Font maps are kept in file order so that a style's fontId can index them.
		for (int i=0; i<elements.size(); ++i) {
			Element element = (Element)elements.get(i);
			Map map = new HashMap();
			innerFonts.add(map);
			List elements2 = element.elements();
			String style = "";
			for (int j=0; j<elements2.size(); ++j) {
				Element e = (Element)elements2.get(j);
				if (e.getName().equals("name")) {
					map.put("fontName", XFont.toInnerName(e.attributeValue("val")));
				} else if (e.getName().equals("b")) {
					// Style flags are joined with commas, so b and i give bold,italic.
					if (style.length() > 0) style += ",";
					style += "bold";
				} else if (e.getName().equals("i")) {
					if (style.length() > 0) style += ",";
					style += "italic";
				} else if (e.getName().equals("u")) {
					if (style.length() > 0) style += ",";
					style += "underline";
				} else if (e.getName().equals("sz")) {
					// Point sizes are scaled by 1.33 and truncated: sz 11 gives 14.
					map.put("fontSize", String.valueOf((int)(IndexUtil.toDouble(
						e.attributeValue("val", "12"))*1.33)));
				}
			}
			if (style.length() > 0) {
				map.put("fontStyle", style);
			}
		}
		
		elements = root.element("cellXfs").elements();
		for (int i=0; i<elements.size(); ++i) {
			Element element = (Element)elements.get(i);
			Map map = new HashMap();
			// putAll copies the font entries, so each style gets its own map; numFmtId defaults to
			// an empty string.
			map.putAll((Map)innerFonts.get(IndexUtil.toInt(
				element.attributeValue("fontId"))));
			map.put("numFmtId", element.attributeValue("numFmtId", ""));
			cellStyles.add(map);
		}
	}
	private TableBox readSheet(Document2 document, String dirPath, int sheetIndex) 
			throws Exception {
		Document saxDoc = XmlUtil.createSAXReader().read(
			new FileInputStream(dirPath+"xl/worksheets/sheet"+
				(sheetIndex+1)+".xml"));
		TableBox table = new TableBox(document);
		List elements = saxDoc.getRootElement().element("sheetData")
					.elements("row");
		int maxRow = 0;
		int maxCol = 0;
		int lastRow = 0;
		int lastCol = 0;
		StringBuffer rowHeights = new StringBuffer();
		for (int i=0; i<elements.size(); ++i) {
			Element row = (Element)elements.get(i);
			int rowIndex = IndexUtil.toInt(row.attributeValue("r", "1"));
			// Adds one height per row index from lastRow up to this row, so rows missing from the
			// XML still get an entry. An ht of 15 becomes 27, and a missing or zero ht becomes 24.
			// table.height is the sum of these heights.
			for (int j=lastRow; j<rowIndex; ++j) {
				if (rowHeights.length() > 0) { 
					rowHeights.append(","); 
				}
				double rowHeight = (int)(IndexUtil.toDouble(row.attributeValue(
					"ht", "0"))*1.8);
				if (rowHeight == 0) {
					rowHeight = 24;
				}
				rowHeights.append(rowHeight);
				table.height += rowHeight;
			}
			lastRow = rowIndex;
			List elements2 = row.elements("c");
			for (int j=0; j<elements2.size(); ++j) {
				Element c = (Element)elements2.get(j);
				Point xlsCell = parseCellRef(c.attributeValue("r"));
				// Cells past the last addressable column are dropped.
				if (xlsCell.x >= MAX_COLUMNS) {
					continue;
				}
				TableCell cell = new TableCell(document);
				cell.align = "center";
				cell.row = xlsCell.y;
				cell.column = xlsCell.x;
				
				if (xlsCell.y > maxRow) {
					maxRow = xlsCell.y;
				}
				if (xlsCell.x > maxCol) {
					maxCol = xlsCell.x;
				}
				
				Block block = new Block(document);
				TextRun run = new TextRun(document);
				if (c.element("v") != null) {
					// Type s means the value is an index into sharedStrings; other cells keep the
					// raw value text.
					if ("s".equals(c.attributeValue("t"))) {
						int index = IndexUtil.toInt(c.elementText("v"));
						if (index < sharedStrings.length) {
							run.text = sharedStrings[index];
						}
					} else {
						run.text = c.elementText("v");
					}
				}
				if (c.attribute("s") != null) {
					HashMap map = (HashMap)cellStyles.get(IndexUtil.toInt(
						c.attributeValue("s")));
					run.load(map);
					// A date-format style turns the serial number into date text, and a midnight
					// time suffix of nine characters is cut off.
					if (run.text.length() > 0 && isDateFormat(IndexUtil.toInt((String)map.get(
							"numFmtId")))) {
						run.text = DateUtil.format(excelDateToDate(
							IndexUtil.toDouble(run.text)));
						if (run.text.endsWith(" 00:00:00")) {
							run.text = run.text.substring(0, run.text.length()-9);
						}
					}
				}
				block.children.add(run);
				cell.children.add(block);
				table.children.add(cell);
			}
		}
		// Every column up to maxCol starts at 96. A col entry with width 10 sets its min column to
		// 80, but only that column of the range, and only when min is at most maxCol.
		int[] colWidths = new int[maxCol+1];
		for (int i=0; i<colWidths.length; ++i) {
			colWidths[i] = 96;
		}
		Element cols = saxDoc.getRootElement().element("cols");
		if (cols != null) {
			List elements2 = cols.elements("col");
			int min=0;
			for (int j=0; j<elements2.size(); ++j) {
				Element c = (Element)elements2.get(j);
				min = IndexUtil.toInt(c.attributeValue("min", "0"));
				if (min > 0 && min <= maxCol) {
					colWidths[min-1] = IndexUtil.toInt(c.attributeValue("width", "0"))*8;
				}
			}
		}

		table.rowHeights = rowHeights.toString();
		table.width = 0;
		// The row buffer is cleared and reused to build the comma-separated column widths, whose
		// sum becomes table.width.
		rowHeights.setLength(0);
		for (int i = 0; i<colWidths.length; ++i ) {
			table.width += colWidths[i];
			if (i > 0) { rowHeights.append(","); }
			rowHeights.append(colWidths[i]);
		}
		table.colWidths = rowHeights.toString();
		
		Element mergeCells = saxDoc.getRootElement().element("mergeCells");
		if (mergeCells != null) {
			List merges = mergeCells.elements();
			for (int i=0; i<merges.size(); ++i) {
				// A range such as B2:D3 gives p (1,1) and q (3,2), so the top-left cell gets
				// rowSpan 2 and colSpan 3. When getCell finds no cell, the range is ignored.
				String[] parts = ((Element)(merges.get(i))).attributeValue("ref")
									.split(":");
				Point p = parseCellRef(parts[0]);
				Point q = parseCellRef(parts[1]);
				PropertyMap cell = table.getCell(p.y, p.x);
				if (cell != null) {
					cell.rowSpan = q.y-p.y+1;
					cell.colSpan = q.x-p.x+1;
				}
			}
		}
		return table;
	}
	
	private static Date excelDateToDate(double value) {
		// The fraction of the day becomes milliseconds rounded to nearest: 45000.5 gives 45000
		// whole days and 43200000 ms.
		int wholeDays = (int)Math.floor(value);
		int millisecondsInDay = (int)((value - wholeDays)
				* MILLIS_PER_DAY + 0.5);
		Calendar calendar = Calendar.getInstance();
		int year = 1900;
		// serial numbers from 61 on are shifted back by one day
		int error = -1;
		if (wholeDays<61) {
			error = 0;
		}
		// The day is counted from 1 January 1900, and the calendar rolls large day numbers into
		// later months and years, so serial 1 gives 1 January 1900.
		calendar.set(year, 0, wholeDays + error, 0, 0, 0);
		calendar.set(Calendar.MILLISECOND, millisecondsInDay);
		if (calendar.get(Calendar.MILLISECOND) == 0) {
			calendar.clear(Calendar.MILLISECOND);
		}
		return calendar.getTime();
	}

	/**
	 * Only these built-in number format ids count as dates or times; any other id, including
	 * custom formats, keeps the raw number.
	 */
	public static boolean isDateFormat(int format) {
	  switch(format)
	  {
	  case 14:
	  case 15:
	  case 16:
	  case 17:
	  case 18:
	  case 19:
	  case 20: 
	  case 21:
	  case 22:
	  case 45:
	  case 46:
	  case 47:
	    return true;
	  default:
	    return false;
	  }
	}

	/**
	 * Letters build a base-26 column number with A as 1, and the first non-letter starts the row.
	 * Both values are made zero-based, so AB12 gives column 27, row 11.
	 */
	private Point parseCellRef(String ref) {
		int row = 0;
		int col = 0;
		for (int i=0; i<ref.length(); ++i) {
			if (!Character.isLetter(ref.charAt(i))) {
				row = IndexUtil.toInt(ref.substring(i));
				break;
			} else {
				col = col*26 + ((int)ref.charAt(i)-64);
			}
		}
		--row;
		--col;
		return new Point(col, row);
	}

	public static Document convertToXml(InputStream inputStream) throws Exception {
		Document document = DocumentHelper.createDocument();
		Element root = document.addElement("xdata");
		Document2 doc = new XlsxImporter().read2(inputStream);
		
		if (doc.blocks.size() > 0) {
			Block block = (Block)doc.blocks.get(0);
			if (block.children.size() > 0 && block.children.get(0) instanceof TableBox) {
				TableBox table = (TableBox)block.children.get(0);
				// The counts come from the stored height and width strings, so every row and
				// column of the table is covered.
				int rowCount = table.rowHeights.split(",").length;
				int colCount = table.colWidths.split(",").length;
				String[] colNames = new String[colCount];
				// One row element is made per table row after the first, since the first row holds
				// the column names.
				for (int i=1; i<rowCount; ++i) {
					root.addElement("row");
				}
				List rows = root.elements();
				
				// column names come from the first row
				for (int i=0; i<table.children.size(); ++i) {
					PropertyMap cell = (PropertyMap)table.children.get(i);
					if (cell.row == 0 && cell.column < colNames.length) {
						// Header text from row zero names the column; toValidName then turns it
						// into an element name.
						colNames[cell.column] = cell.toString();
					}
				}
				for (int i=0; i<colNames.length; ++i) {
					colNames[i] = toValidName(colNames[i]);
				}
				// one element per cell of the following rows
				for (int i=0; i<table.children.size(); ++i) {
					PropertyMap cell = (PropertyMap)table.children.get(i);
					// Table row r goes into row element r-1; columns beyond the header array are
					// skipped.
					if (cell.row > 0 && cell.column < colNames.length) {
						((Element)rows.get(cell.row-1))
							.addElement(colNames[cell.column])
							.setText(cell.toString());
					}
				}
			}
		}
		return document;
	}

	private static String toValidName(String str) {
		String name = XmlUtil.fixName(str);
		// A name that fixes to an empty string is replaced by X plus a random number.
		if (name.length() == 0) {
			name = "X" + Math.abs(new Random().nextInt());
		}
		return name;
	}
}
