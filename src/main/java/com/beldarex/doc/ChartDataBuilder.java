/*
 * Builds chart data through a dialog: build fills a DataEditDialog with the text of a sheet range
 * or with sample data, adds a chart type combo, and on OK keeps the edited data and type for
 * getData and getType, setting valid when ChartJsonBuilder accepts both.
 */
package com.beldarex.doc;

import com.hg.util.RowSetUtil;

import java.awt.BorderLayout;
import java.util.List;

import javax.swing.JComboBox;

/**
 * The chart data wizard: the data of a chart (a table in text form, the first column the
 * categories) built from a range of cells of the document's first table, or from sample data for
 * the chart type, edited in a data grid with the chart type.
 */
public class ChartDataBuilder {
	private static final String[] TYPES = { "pie", "ring", "bar", "hbar", "stack", "line", "area", "radar" };
	/** True when the wizard was closed with OK on chartable data. */
	public boolean valid;
	private Editor editor;
	private String data = "";
	private String type = "";

	public ChartDataBuilder(Editor editor) {
		this.editor = editor;
	}

	/** Sample data for a chart type. */
	public static String defaultData(String chartType) {
		// Matched anywhere in the name, so "pie3d" and "ring" get one-series data and "radar" two
		// series over three items.
		if (chartType.indexOf("pie") >= 0 || chartType.indexOf("ring") >= 0) {
			return "Name,Value\nA,30\nB,50\nC,20";
		} else if (chartType.indexOf("radar") >= 0) {
			return "Item,A,B\nX,80,60\nY,40,70\nZ,60,90";
		}
		return "Month,A,B\nJan,10,4\nFeb,20,8\nMar,30,12";
	}

	/** Shows the wizard for the cells of dataRange ("A1:C4"; empty for sample data) and chartType. */
	public void build(String dataRange, String chartType) {
		// Cleared first, so a cancelled or invalid run leaves valid false while data and type keep
		// their last accepted values.
		valid = false;
		String text = dataRange.length() > 0 ? rangeData(dataRange) : null;
		DataEditDialog dialog = new DataEditDialog(editor);
		// Falls back to the sample when there is no range, no table or an empty range.
		dialog.setDataText(text != null ? text : defaultData(chartType));
		JComboBox typeBox = new JComboBox(TYPES);
		typeBox.setEditable(true);
		typeBox.setSelectedItem(chartType);
		dialog.getContentPane().add(typeBox, BorderLayout.NORTH);
		dialog.setVisible(true);
		if (dialog.accepted) {
			data = dialog.getDataText();
			type = String.valueOf(typeBox.getSelectedItem());
			valid = ChartJsonBuilder.isValid(data) && ChartJsonBuilder.isChartType(type);
		}
	}

	/** The text of the cells of range in the first table of the editor's document; null without one. */
	private String rangeData(String range) {
		TableBox table = findTable(editor.getRootView().getDocument().blocks);
		if (table == null) {
			return null;
		}
		CellRange r = new CellRange(range);
		if (r.width <= 0 || r.height <= 0) {
			return null;
		}
		String[][] cells = new String[r.height][r.width];
		for (int i = 0; i < r.height; i++) {
			for (int j = 0; j < r.width; j++) {
				PropertyMap cell = table.getCell(r.row + i, r.col + j);
				// Missing cells become empty strings, keeping the grid rectangular.
				cells[i][j] = cell == null ? "" : cell.toString();
			}
		}
		return RowSetUtil.arrayToString(cells);
	}

	private static TableBox findTable(List nodes) {
		// Depth-first over the nodes and their children, so the first table in document order
		// wins, even one nested in another element.
		for (int i = 0; i < nodes.size(); i++) {
			Object node = nodes.get(i);
			if (node instanceof TableBox) {
				return (TableBox) node;
			} else if (node instanceof ContentNode) {
				TableBox table = findTable(((ContentNode) node).children);
				if (table != null) {
					return table;
				}
			}
		}
		return null;
	}

	public String getData() {
		return data;
	}

	public String getType() {
		return type;
	}
}
