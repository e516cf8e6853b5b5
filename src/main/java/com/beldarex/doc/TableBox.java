/*
 * Holds a table element's grid settings and round-trips them through load and toMap. execute
 * expands a table that has an expression: dataRows collects the data rows, the header rows run
 * once, and the body rows run again for each data row. Each pass pushes the data row onto
 * document.currentRows and the template onto document.scopes so cell expressions can see them.
 * computeGrid and gridSize keep the size lists as long as the cells need, and initGrid and setGrid
 * rebuild a uniform grid. paintContent and createRenderItem turn an input table into one form
 * field with a child per input column.
 */
package com.beldarex.doc;

import com.hg.sql.SqlSession;
import com.hg.util.HgException;
import com.hg.util.IndexUtil;
import com.hg.util.RowSetUtil;
import com.hg.util.StringUtil;

import java.awt.Rectangle;
import com.hg.util.XmlUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.dom4j.Element;
import org.dom4j.Node;
import java.awt.Graphics2D;

/**
 * A table element: its children are its cells, each at its row and column, spanning rowSpan rows
 * and colSpan columns.
 */
public class TableBox extends PropertyMap {
	/** Column widths and row heights, comma separated: "96,96,96". */
	public String colWidths;
	public String rowHeights;
	/**
	 * Rows at the top that execute runs once, before the repeated body rows; execute clips the
	 * count to the number of entries in rowHeights.
	 */
	public int headerRows;
	/** A form table: its input cells are filled in by the user. */
	public boolean inputTable;
	/** Shown in the editor as a view of fixed height. */
	public boolean compact;
	/** The data the rows are built from, e.g. "${list}". */
	public String expression;
	/**
	 * Kept as an int through load and toMap; no bit of it is read in this class.
	 */
	public int flags;
	/** Output options: "header" repeats the header rows on each page. */
	public String options;

	public TableBox(Document2 doc) {
		super(doc);
	}

	public TableBox(Document2 doc, HashMap map) {
		super(doc, map);
	}

	/**
	 * Empty strings rather than null, so the split, trim and length calls in this class start from
	 * empty text.
	 */
	protected void initDefaults() {
		super.initDefaults();
		type = "xtable";
		colWidths = "";
		rowHeights = "";
		expression = "";
		options = "";
	}

	/**
	 * Each field passes its current value as the default, so values set by initDefaults are the
	 * fallback for keys the map lacks.
	 */
	public void load(HashMap map) {
		super.load(map);
		colWidths = StringUtil.getString(map, "colWidths", colWidths);
		rowHeights = StringUtil.getString(map, "rowHeights", rowHeights);
		headerRows = StringUtil.getInt(map, "headerRows", headerRows);
		inputTable = StringUtil.getBoolean(map, "inputTable", inputTable);
		compact = StringUtil.getBoolean(map, "compact", compact);
		expression = StringUtil.getString(map, "expression", expression);
		flags = StringUtil.getInt(map, "flags", flags);
		options = StringUtil.getString(map, "options", options);
	}

	/**
	 * Writes every field as a string, mirroring load, so createCopy can rebuild the table from the
	 * map.
	 */
	public HashMap toMap() {
		HashMap map = super.toMap();
		map.put("colWidths", colWidths);
		map.put("rowHeights", rowHeights);
		map.put("headerRows", String.valueOf(headerRows));
		map.put("inputTable", String.valueOf(inputTable));
		map.put("compact", String.valueOf(compact));
		map.put("expression", expression);
		map.put("flags", String.valueOf(flags));
		map.put("options", options);
		return map;
	}

	/**
	 * Runs the table. With an expression the rows after the header rows repeat for each row of its
	 * data, whose fields ${name} in their cells reads: the elements at an xdata path, "${/data/row}",
	 * else the rows of the text it gives (row set text, or XML whose root holds them).
	 */
	public ContentNode execute(SqlSession session) throws HgException {
		// With no expression the table runs as any other element.
		if (expression.trim().length() == 0)
			return super.execute(session);
		List rows = dataRows(session);
		TableBox table = (TableBox) createCopy(DocContext.getParentDocument(session));
		table.type = type;
		setupBody(session, table);
		// The copy's expression is cleared, so running the output again takes the first branch of
		// execute.
		table.expression = "";
		// computeGrid pads rowHeights to cover every cell first, so heights.length is the
		// template's full row count.
		computeGrid();
		String[] heights = rowHeights.split(",");
		// Example: rowHeights "20,30,30" with headerRows 1 gives head 1, and the two body rows
		// repeat per data row, data row k producing rows 1 + 2k and 2 + 2k.
		int head = Math.min(headerRows, heights.length);
		StringBuffer sizes = new StringBuffer();
		runRows(session, table, 0, head, 0, heights, sizes);
		for (int k = 0; k < rows.size(); k++) {
			// The current data row is pushed before the body runs and popped in finally, so
			// relative paths in dataRows resolve against it and an exception leaves the stack
			// balanced.
			document.currentRows.add(rows.get(k));
			try {
				runRows(session, table, head, heights.length, k * (heights.length - head), heights, sizes);
			} finally {
				document.currentRows.remove(document.currentRows.size() - 1);
			}
		}
		// sizes holds one height per output row: the header heights once, then the body heights
		// again for each data row.
		table.rowHeights = sizes.toString();
		return table;
	}

	/** Adds the cells of rows from to to (not included), evaluated, moved down by shift rows, and their heights. */
	private void runRows(SqlSession session, TableBox table, int from, int to, int shift, String[] heights, StringBuffer sizes)
			throws HgException {
		// Heights are appended before the cells run, so sizes grows in the same order as the rows
		// produced.
		for (int i = from; i < to; i++)
			sizes.append(sizes.length() > 0 ? "," : "").append(heights[i]);
		// The template table stays on document.scopes while its cells run; finally pops it even
		// when a cell fails.
		document.scopes.add(this);
		try {
			for (int i = 0; i < children.size(); i++) {
				PropertyMap cell = (PropertyMap) children.get(i);
				if (cell.row < from || cell.row >= to)
					continue;
				ContentNode result = run(session, cell, table);
				// Only results that are elements keep a place in the output, and only their row is
				// changed, moved down by shift.
				if (result instanceof PropertyMap) {
					((PropertyMap) result).row = cell.row + shift;
					result.parent = table;
					table.children.add(result);
				}
			}
		} finally {
			document.scopes.remove(document.scopes.size() - 1);
		}
	}

	private List dataRows(SqlSession session) throws HgException {
		String e = expression.trim();
		List rows = new ArrayList();
		// The xdata branch needs the ${...} form with a slash anywhere inside, e.g. "${/data/row}"
		// or "${list/item}"; a plain "${list}" is interpolated instead.
		if (e.startsWith("${") && e.endsWith("}") && e.indexOf('/') > 0) {
			// With no xdata loaded the table gets no rows, not an error.
			if (document.xdata == null || document.xdata.getRootElement() == null)
				return rows;
			String path = e.substring(2, e.length() - 1);
			// An absolute path starts from the document; a relative one starts from the innermost
			// open data row, or from the root element when none is open.
			Node base = path.startsWith("/") ? document.xdata
					: document.currentRows.isEmpty() ? document.xdata.getRootElement() : (Node) document.currentRows.get(document.currentRows.size() - 1);
			List nodes = base.selectNodes(path);
			// Only Element matches become rows; text or attribute matches are dropped.
			for (int i = 0; i < nodes.size(); i++)
				if (nodes.get(i) instanceof Element)
					rows.add(nodes.get(i));
			return rows;
		}
		// Interpolated text starting with < is parsed as XML and the root's child elements become
		// rows, any other text goes through XmlUtil.fromCsv, and empty text gives no rows.
		String text = DocRunner.interpolate(session, e).trim();
		if (text.length() == 0)
			return rows;
		try {
			return (text.startsWith("<") ? XmlUtil.parseText(text) : XmlUtil.fromCsv(text)).getRootElement().elements();
		} catch (org.dom4j.DocumentException ex) {
			throw new HgException(ex);
		}
	}

	/**
	 * Copies the settings through toMap into a table of the given document.
	 */
	protected ContentNode createCopy(Document2 doc) {
		return new TableBox(doc, toMap());
	}

	/** Replaces the cells by rows x cols empty cells of the given size; the table takes their size. */
	public void initGrid(int rows, int cols, int cellWidth, int cellHeight) {
		// Existing cells are dropped, content and all.
		children.clear();
		for (int r = 0; r < rows; r++) {
			for (int c = 0; c < cols; c++) {
				PropertyMap cell = new TableCell(document);
				cell.parent = this;
				cell.row = r;
				cell.column = c;
				cell.width = cellWidth;
				cell.height = cellHeight;
				children.add(cell);
			}
		}
		// Example: initGrid(2, 3, 96, 24) gives colWidths "96,96,96", rowHeights "24,24", width
		// 288 and height 48.
		colWidths = sizes(cols, cellWidth);
		rowHeights = sizes(rows, cellHeight);
		width = cols * cellWidth;
		height = rows * cellHeight;
	}

	/** initGrid with the table's size shared out evenly. */
	public void setGrid(int rows, int cols) {
		// Integer division: a table 290 wide in 3 columns gets cells of 96, so its width becomes
		// 288.
		initGrid(rows, cols, width / cols, height / rows);
	}

	private static String sizes(int count, int size) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < count; i++)
			sb.append(i > 0 ? "," : "").append(size);
		return sb.toString();
	}

	/** The cell at row, col, or null. */
	public PropertyMap getCell(int row, int col) {
		// Linear search by a cell's top-left place: a place covered by a merged cell gives null,
		// not the merged cell.
		for (int i = 0; i < children.size(); i++) {
			PropertyMap cell = (PropertyMap) children.get(i);
			if (cell.row == row && cell.column == col)
				return cell;
		}
		return null;
	}

	/** Gives rowHeights and colWidths an entry (24 and 96 when new) for each row and column a cell covers. */
	public void computeGrid() {
		int[] size = gridSize();
		// Example: rowHeights "30" with a cell at row 2 spanning 1 gives "30,24,24"; existing
		// entries are kept and never trimmed.
		rowHeights = pad(split(rowHeights), size[0], 24);
		colWidths = pad(split(colWidths), size[1], 96);
	}

	/** The number of rows and columns: of the sizes, or more when the cells cover more. */
	private int[] gridSize() {
		// Starts from the listed sizes, so a list longer than the cells need keeps its length.
		int[] size = { split(rowHeights).length, split(colWidths).length };
		for (int i = 0; i < children.size(); i++) {
			PropertyMap cell = (PropertyMap) children.get(i);
			size[0] = Math.max(size[0], cell.row + cell.rowSpan);
			size[1] = Math.max(size[1], cell.column + cell.colSpan);
		}
		return size;
	}

	private static String[] split(String sizes) {
		// An empty list has no entries, whereas "".split(",") would give one empty entry.
		return sizes.length() == 0 ? new String[0] : sizes.split(",");
	}

	private static String pad(String[] sizes, int count, int size) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < count; i++)
			sb.append(i > 0 ? "," : "").append(i < sizes.length ? sizes[i] : String.valueOf(size));
		return sb.toString();
	}

	/**
	 * The bounds of the cell at row, col in a grid of the given row heights and column widths,
	 * over the rows and columns it spans within the grid.
	 */
	public static Rectangle getCellBounds(int[] heights, int[] widths, PropertyMap[][] cells, int row, int col) {
		Rectangle r = new Rectangle();
		PropertyMap cell = cells[row][col];
		// A missing cell counts as one place, and spans are cut at the grid's edge.
		int rowEnd = Math.min(heights.length, row + (cell == null ? 1 : cell.rowSpan));
		int colEnd = Math.min(widths.length, col + (cell == null ? 1 : cell.colSpan));
		// Widths before col add to x and the spanned ones to width; example: widths 96,96,96 with
		// a cell at col 1 spanning 2 gives x 96 and width 192.
		for (int i = 0; i < colEnd; i++) {
			if (i < col)
				r.x += widths[i];
			else
				r.width += widths[i];
		}
		for (int i = 0; i < rowEnd; i++) {
			if (i < row)
				r.y += heights[i];
			else
				r.height += heights[i];
		}
		return r;
	}

	/** The cells' text as a table in text form, one line a row. */
	public String toString() {
		int[] size = gridSize();
		String[][] data = new String[size[0]][size[1]];
		for (int r = 0; r < data.length; r++)
			for (int c = 0; c < data[r].length; c++)
				data[r][c] = "";
		for (int i = 0; i < children.size(); i++) {
			PropertyMap cell = (PropertyMap) children.get(i);
			// Cells with a negative row or column are left out, and each cell's text appears at
			// its top-left place only.
			if (cell.row >= 0 && cell.column >= 0)
				data[cell.row][cell.column] = cell.toString();
		}
		return RowSetUtil.arrayToString(data);
	}

	/** Sizes the columns and rows, the rows grown to the text of their cells. */
	public void layout() {
		DocPrep.tableGrid(this);
		prepare();
	}

	/**
	 * The cells in their rows and columns, once laid out; an input table is noted as one form
	 * field, its inputs as its columns and not as fields of their own.
	 */
	public void paintContent(Graphics2D g) {
		// Counts the form fields that existed before painting, so those the cells add while
		// painting can be cut off afterwards.
		int fields = document.prep != null ? document.prep.components.size() : 0;
		// Painting needs cache; without it the table draws nothing here.
		if (cache != null)
			DocPrep.paintTable(g, this, 0, -1, false);
		if (inputTable && document.prep != null) {
			// For an input table, the fields the cells registered while painting are replaced by
			// the single table field from createRenderItem.
			document.prep.components.subList(fields, document.prep.components.size()).clear();
			document.prep.components.add(createRenderItem(g));
		}
	}

	/**
	 * The "table" field of an input table over its box, with a child for each of its inputs: the
	 * input as wide as its column, the one it stands in, else the one its index gives.
	 */
	public ComponentRef createRenderItem(Graphics2D g) {
		InputElement field = new InputElement(document);
		field.inputType = "table";
		field.name = name;
		field.width = width;
		field.height = height;
		ComponentRef ref = field.createRenderItem(g);
		ref.children = new ArrayList();
		String[] widths = colWidths.split(",");
		for (int i = 0; i < children.size(); i++) {
			PropertyMap cell = (PropertyMap) children.get(i);
			// A TableCell is replaced by what syncInner returns, so an input held inside a cell is
			// found.
			if (cell instanceof TableCell)
				cell = ((TableCell) cell).syncInner();
			if (!(cell instanceof InputElement))
				continue;
			InputElement input = (InputElement) cell.clone();
			// An input with a row of 0 or more is placed by its column, otherwise by its index,
			// and one outside the column list is skipped.
			int column = input.row >= 0 ? input.column : input.index;
			if (column < 0 || column >= widths.length)
				continue;
			// Each input draws through its own graphics copy, moved right by the widths of the
			// columns before it (96 + 96 = 192 for column 2); disposing the copy leaves g unmoved.
			Graphics2D g2 = (Graphics2D) g.create();
			for (int c = 0; c < column; c++)
				g2.translate(IndexUtil.toInt(widths[c].trim(), 0), 0);
			input.width = IndexUtil.toInt(widths[column].trim(), 0);
			input.height = height;
			ref.children.add(input.createRenderItem(g2));
			g2.dispose();
		}
		return ref;
	}
}
