/*
 * Converts a RowSet to and from comma-separated text whose first line names the fields. parse also
 * accepts a JSON array of objects. Cells are quoted with the same rule whether they are written
 * from a RowSet (toText) or from a String table (arrayToString). On reading, parseLines splits the
 * text into lines of cells, respecting quotes, before parse builds the fields and rows.
 */
package com.hg.util;

import com.hg.data.Field;
import com.hg.data.Row;
import com.hg.data.RowSet;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A RowSet as text: comma-separated lines, the first holding the field names. A cell holding a
 * comma, quote or line break is written in double quotes, with its quotes doubled. A JSON list of
 * rows is read too.
 */
public class RowSetUtil {

	/**
	 * Reads the text form. Null or empty text gives a set without fields; empty lines are skipped;
	 * short rows are filled with "". An unclosed quote throws IllegalArgumentException.
	 */
	public static RowSet parse(String text) {
		List fields = new ArrayList();
		// The RowSet gets the same list object that fields are added to below, so the fields added
		// later belong to it.
		RowSet rs = new RowSet(fields);
		if (text == null) {
			return rs;
		}
		// Text that starts with '[' after trimming is read as JSON, and everything else as CSV.
		if (text.trim().startsWith("[")) {
			// A JSON list of rows (objects), as XImgEngine gives a list field: the first row's keys
			// are the fields.
			List list = JsonUtil.parseList(text);
			for (int i = 0; i < list.size(); i++) {
				// Each item must be a JSON object, or the cast throws ClassCastException.
				Map m = (Map) list.get(i);
				if (i == 0)
					for (Object key : m.keySet())
						fields.add(new Field((String) key));
				Row row = rs.add();
				for (int j = 0; j < fields.size(); j++)
					row.set(j, StringUtil.getString(m, ((Field) fields.get(j)).name));
			}
			return rs;
		}
		// The first line holds the names, so text that has only a header gives fields with no
		// rows.
		List lines = parseLines(text);
		for (int i = 0; i < lines.size(); i++) {
			List cells = (List) lines.get(i);
			if (i == 0) {
				for (int j = 0; j < cells.size(); j++) {
					fields.add(new Field((String) cells.get(j)));
				}
			} else {
				Row row = rs.add();
				for (int j = 0; j < fields.size(); j++) {
					// A short line is padded with "", and cells beyond the field count are
					// ignored.
					row.set(j, j < cells.size() ? cells.get(j) : "");
				}
			}
		}
		return rs;
	}

	public static String toText(RowSet rs) throws HgException {
		StringBuffer sb = new StringBuffer();
		for (int j = 0; j < rs.fieldSize(); j++) {
			appendCell(sb, j, rs.fieldAt(j).name);
		}
		for (int i = 0; i < rs.size(); i++) {
			// The line break is written before each row, so the text has no line break at the end.
			sb.append('\n');
			for (int j = 0; j < rs.fieldSize(); j++) {
				appendCell(sb, j, rs.getCellValue(i, j));
			}
		}
		return sb.toString();
	}

	/**
	 * The text form of a table whose row 0 holds the field names.
	 */
	public static String arrayToString(String[][] data) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < data.length; i++) {
			if (i > 0) {
				sb.append('\n');
			}
			for (int j = 0; j < data[i].length; j++) {
				appendCell(sb, j, data[i][j]);
			}
		}
		return sb.toString();
	}

	private static void appendCell(StringBuffer sb, int col, Object value) {
		if (col > 0) {
			sb.append(',');
		}
		String s = value == null ? "" : value.toString();
		// A cell is quoted when it contains a comma, quote, CR or LF. For example 'a"b' is written
		// as "\"a\"\"b\"".
		if (s.indexOf(',') >= 0 || s.indexOf('"') >= 0 || s.indexOf('\n') >= 0 || s.indexOf('\r') >= 0) {
			sb.append('"').append(s.replace("\"", "\"\"")).append('"');
		} else {
			sb.append(s);
		}
	}

	/**
	 * Lines of cells; a line break inside quotes belongs to the cell.
	 */
	private static List parseLines(String text) {
		List lines = new ArrayList();
		List cells = new ArrayList();
		StringBuffer cell = new StringBuffer();
		boolean quoted = false;
		boolean started = false;
		int n = text.length();
		// The loop runs once past the end with a made-up '\n', so a last line that has no line
		// break after it is still ended.
		for (int i = 0; i <= n; i++) {
			char c = i < n ? text.charAt(i) : '\n';
			if (quoted) {
				if (i == n) {
					// Reaching the end inside quotes means the closing quote is missing.
					throw new IllegalArgumentException("Unclosed quote in row set text");
				} else if (c != '"') {
					cell.append(c);
				} else if (i + 1 < n && text.charAt(i + 1) == '"') {
					cell.append('"');
					i++;
				} else {
					quoted = false;
				}
			} else if (c == '"') {
				// started records that the line has content, so a line holding only "" (one empty
				// quoted cell) still counts as a row.
				quoted = started = true;
			} else if (c == ',') {
				started = true;
				cells.add(cell.toString());
				cell.setLength(0);
			} else if (c == '\n' || c == '\r') {
				// A line break on a line with no content is ignored, which skips blank lines, and
				// CR LF ends only one line.
				if (started) {
					cells.add(cell.toString());
					lines.add(cells);
					cells = new ArrayList();
					cell.setLength(0);
					started = false;
				}
			} else {
				started = true;
				cell.append(c);
			}
		}
		return lines;
	}
}
