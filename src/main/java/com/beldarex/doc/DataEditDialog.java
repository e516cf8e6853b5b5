/*
 * Modal Swing dialog for editing a small table of data that is loaded from and returned as a
 * RowSet. setRowSet turns the RowSet into an ArrayTableModel whose row 0 holds the field names and
 * whose later rows hold the values, each stored under a random column key. getRowSet reads the
 * data back through the table view, so view columns removed by deleteColumns are left out. Toolbar
 * and popup actions call back into the protected edit methods, which change tableModel.rows or the
 * key and header arrays and then refresh the table. Clipboard copy and paste use comma-separated
 * cells quoted by HexUtil, and pasted text containing tabs is converted to that form first.
 */
package com.beldarex.doc;

import com.hg.data.Field;
import com.hg.data.Row;
import com.hg.data.RowSet;
import com.hg.swing.ActionToolBar;
import com.hg.swing.ArrayTableModel;
import com.hg.swing.Resource;
import com.hg.swing.SwingUtil;
import com.hg.util.HexUtil;
import com.hg.util.HgException;
import com.hg.util.IndexUtil;
import com.hg.util.Messages;
import com.hg.util.RowSetUtil;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JToolBar;
import javax.swing.table.TableColumn;

public class DataEditDialog extends DataDialog {

	/**
	 * Shared with the action classes and TablePopupListener, which reach it directly through the
	 * dialog.
	 */
	protected JTable table;
	/**
	 * Replaced on every setRowSet call, so no code should keep an old reference; the edit methods
	 * change its rows list and its key and header arrays directly.
	 */
	protected ArrayTableModel tableModel;
	private JPanel panel;
	/**
	 * Wraps the DocToolBar built in initComponents and is bound to this dialog at the end of the
	 * constructor.
	 */
	private ActionToolBar toolBar;

	/**
	 * Builds the actions, popup menu, toolbar and table, then loads the sample data; the
	 * constructor needs panel and toolBar to be set by this call.
	 */
	public void initComponents() {
		// The row and column edit actions are held here only until they are added to the toolbar
		// below.
		HashMap edits = new HashMap();
		edits.put(
			"insertRow",
			new InsertRowAction(
				this,
				Messages.get("doc.InsertRow"),
				Resource.getIcon("addRow"),
				this));
		edits.put(
			"appendRow",
			new AppendRowAction(
				this,
				Messages.get("doc.AppendRow"),
				Resource.getIcon("appendRow"),
				this));
		edits.put(
			"appendCol",
			new AppendColumnAction(
				this,
				Messages.get("doc.AppendCol"),
				Resource.getIcon("appendCol"),
				this));
		edits.put(
			"delRow",
			new DeleteRowAction(
				this,
				Messages.get("doc.DeleteRow"),
				Resource.getIcon("delRow"),
				this));
		edits.put(
			"delCol",
			new DeleteColumnAction(
				this,
				Messages.get("doc.DeleteCol"),
				Resource.getIcon("delCol"),
				this));
		edits.put(
			"demo",
			new DemoDataAction(
				this,
				Messages.get("doc.Example"),
				Resource.getIcon("gen"),
				this));

		DocToolBar toolBar = new DocToolBar();

		toolBar.setRollover(true);
		// The model installed here is replaced by setRowSet further down, which gives the table
		// its real model and columns.
		table = new JTable(tableModel);

		table.getActionMap().put(
			"cut",
			new CutAction(
				this,
				Messages.get("swing.Cut"),
				Resource.getIcon("cut"),
				this));
		table.getActionMap().put(
			"copy",
			new CopyAction(
				this,
				Messages.get("swing.Copy"),
				Resource.getIcon("copy"),
				this));
		table.getActionMap().put(
			"paste",
			new PasteAction(
				this,
				Messages.get("swing.Paste"),
				Resource.getIcon("paste"),
				this));
		table.getActionMap().put(
			"delete",
			new ClearCellsAction(
				this,
				Messages.get("swing.Delete"),
				Resource.getIcon("delete"),
				this));
		table.getActionMap().put(
			"selectAll",
			new SelectAllAction(this,
				Messages.get("swing.SelectAll"),
				Resource.getIcon("selectall"),
				this));

		JPopupMenu tableMenu = new JPopupMenu();

		// The same Action objects are fetched by name for both the popup menu and the toolbar, so
		// both share one handler and one enabled state.
		tableMenu.add(table.getActionMap().get("cut"));
		tableMenu.add(table.getActionMap().get("copy"));
		tableMenu.add(table.getActionMap().get("paste"));
		tableMenu.add(table.getActionMap().get("delete"));
		tableMenu.addSeparator();
		tableMenu.add(table.getActionMap().get("selectAll"));
		// The listener opens this menu on clicks with the third mouse button over the table.
		table.addMouseListener(new TablePopupListener(this, tableMenu));

		toolBar.add(table.getActionMap().get("cut"));
		toolBar.add(table.getActionMap().get("copy"));
		toolBar.add(table.getActionMap().get("paste"));
		toolBar.add(table.getActionMap().get("delete"));
		toolBar.addSeparator();
		toolBar.add((Action) edits.get("insertRow"));
		toolBar.add((Action) edits.get("appendRow"));
		toolBar.add((Action) edits.get("appendCol"));
		toolBar.add((Action) edits.get("delRow"));
		toolBar.add((Action) edits.get("delCol"));
		SwingUtil.addGlue(toolBar);
		toolBar.add((Action) edits.get("demo"));

		// Subclasses add their own toolbar items here, before the toolbar is wrapped in the
		// ActionToolBar below.
		addToolBarItems(toolBar);

		ArrayList rows = new ArrayList();

		for (int i = 0; i < 5; i++) {
			rows.add(new HashMap());
		}

		table.setRowHeight(24);
		// With auto-resize off, column widths stay fixed and added columns widen the table, so the
		// scroll pane scrolls sideways.
		table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		// Cell selection lets copy, clear and paste act on a block of rows and columns instead of
		// whole rows.
		table.setCellSelectionEnabled(true);
		this.setRowSet(createSampleData());

		panel = new JPanel(new BorderLayout());
		this.toolBar = new ActionToolBar(toolBar);
		panel.add(this.toolBar, BorderLayout.NORTH);
		panel.add(new JScrollPane(table), BorderLayout.CENTER);
	}

	public ActionToolBar getToolBar() {
		return toolBar;
	}

	/**
	 * Pastes clipboard text with its top-left cell at the selected cell, or at 0,0 when nothing is
	 * selected since Math.max turns -1 into 0, growing the table with rows and columns as needed.
	 */
	protected void pasteCells() {

		int selR = Math.max(0, table.getSelectedRow());
		int selC = Math.max(0, table.getSelectedColumn());

		Transferable content =
			Toolkit
				.getDefaultToolkit()
				.getSystemClipboard()
				.getContents(null);

		// Only the first flavour with the same MIME type as DataFlavor.stringFlavor is used; the
		// break below ends the loop even when reading or parsing it throws.
		DataFlavor[] flavours = content.getTransferDataFlavors();

		for (int i = 0; i < flavours.length; i++) {
			if (flavours[i].isMimeTypeEqual(DataFlavor.stringFlavor)) {
				try {
					String text =
						content.getTransferData(flavours[i]).toString();

					// Any tab marks the text as tab-separated, and it is rewritten as quoted
					// comma-separated text before parsing.
					if (text.indexOf('\t') >= 0) {
						text = tabsToCommas(text);
					}

					List lines = HexUtil.parseTable(text);

					// Adds empty model rows until every pasted line has a row: with 5 rows and a
					// paste starting at row 3, 4 lines need 2 more rows.
					while (selR + lines.size() > table.getRowCount()) {
						tableModel.rows.add(new HashMap());
					}

					table.updateUI();

					for (int i1 = 0; i1 < lines.size(); i1++) {
						List row = (List) lines.get(i1);
						for (int j = 0; j < row.size(); j++) {
							// Grows the table one column at a time until column selC + j exists;
							// values are then written through view indexes.
							while (selC + j >= table.getColumnCount()) {
								appendColumn();
								table.updateUI();
							}
							table.setValueAt(row.get(j), selR + i1, selC + j);
						}
					}
				}
				catch (Exception e) {
				}
				break;
			}
		}
		table.updateUI();
	}

	/**
	 * Rewrites tab-separated lines as comma-separated lines with each cell passed through
	 * HexUtil.quote, so the result takes the same parseTable path as copied text; "a\tb\r\nc"
	 * becomes two lines of two cells and one cell.
	 */
	private static String tabsToCommas(String text) {
		StringBuffer sb = new StringBuffer();
		// parseTable reads "\r\n" as "\n", so the line ends need not be kept.
		String[] lines = text.split("\r?\n", -1);
		for (int i = 0; i < lines.length; i++) {
			if (i > 0)
				sb.append("\n");
			// The -1 limit keeps trailing empty cells, so a line ending in a tab keeps its last
			// empty cell.
			String[] cells = lines[i].split("\t", -1);
			for (int j = 0; j < cells.length; j++) {
				if (j > 0)
					sb.append(",");
				sb.append(HexUtil.quote(cells[j]));
			}
		}
		return sb.toString();
	}

	/**
	 * Sets every cell where a selected row meets a selected column to an empty string; with
	 * nothing selected the arrays are empty and only the refresh runs.
	 */
	protected void clearCells() {

		int[] selR = table.getSelectedRows();
		int[] selC = table.getSelectedColumns();

		if (selR != null && selC != null) {
			for (int i = 0; i < selR.length; i++) {
				for (int j = 0; j < selC.length; j++) {
					table.setValueAt("", selR[i], selC[j]);
				}
			}
		}
		table.updateUI();
	}

	/**
	 * Writes one line per selected row with HexUtil-quoted cells joined by commas, so 2 selected
	 * rows and 3 selected columns give 2 lines of 3 cells; with nothing selected an empty string
	 * is still put on the clipboard.
	 */
	protected void copyCells() {

		StringBuffer sb = new StringBuffer();

		int[] selR = table.getSelectedRows();
		int[] selC = table.getSelectedColumns();

		if (selR != null && selC != null) {

			for (int i = 0; i < selR.length; i++) {

				if (i > 0)
					sb.append("\n");

				for (int j = 0; j < selC.length; j++) {

					if (j > 0)
						sb.append(",");

					sb.append(
						HexUtil.quote(
							IndexUtil.toStr(table.getValueAt(selR[i], selC[j]))));
				}
			}
		}

		Toolkit.getDefaultToolkit().getSystemClipboard().setContents(
			new StringSelection(sb.toString()),
			null);
	}

	public JComponent getPanel() {
		return panel;
	}

	/**
	 * @param component
	 */
	public DataEditDialog(Component component) {
		super(component);

		// Must run before the content pane is filled, since it creates the panel and toolBar used
		// just below.
		initComponents();

		this.getContentPane().setLayout(new BorderLayout());
		this.getContentPane().add(panel, BorderLayout.CENTER);
		this.getContentPane().add(createButtonPanel(), BorderLayout.SOUTH);
		this.setTitle(Messages.get("doc.EditData"));
		this.setSize(460, 300);
		initDialog();
		this.toolBar.bind(this);
		this.setModal(true);
	}

	/**
	 * Empty hook called from initComponents; subclasses override it to add their own toolbar
	 * items.
	 */
	protected void addToolBarItems(JToolBar toolBar) {
	}

	/**
	 * Removes view columns only; the model keeps their keys and data. Selected view indexes are
	 * removed from the highest down, so earlier indexes do not shift.
	 */
	protected void deleteColumns() {
		int[] selectedColumns = table.getSelectedColumns();

		for (int i = selectedColumns.length - 1; i >= 0; i--) {
			TableColumn column =
				table.getColumnModel().getColumn(selectedColumns[i]);
			// Only the view loses the column, but getRowSet reads through the view, so the
			// column's data is left out of the returned RowSet.
			table.removeColumn(column);
		}
		table.updateUI();
	}

	/**
	 * Selected rows are removed from the highest index down, so earlier indexes do not shift.
	 */
	protected void deleteRows() {

		int[] selectedRows = table.getSelectedRows();

		for (int i = selectedRows.length - 1; i >= 0; i--) {
			// Row 0 is not protected: removing it makes the next row supply the field names in
			// getRowSet.
			if (tableModel.rows.size() > 0) {
				tableModel.rows.remove(selectedRows[i]);
			}
		}
		// Row 0 is selected afterwards so later edits still have a target.
		if (tableModel.rows.size() > 0) {
			table.setRowSelectionInterval(0, 0);
		}
		table.updateUI();
	}

	/**
	 * Adds a random key and a blank header to the model and a view column for the new model index;
	 * existing rows hold no value under the new key.
	 */
	protected void appendColumn() {

		String[] keys = new String[tableModel.keys.length + 1];
		System.arraycopy(tableModel.keys, 0, keys, 0, tableModel.keys.length);
		keys[keys.length - 1] = HexUtil.randomKey();
		tableModel.keys = keys;

		String[] headers = new String[tableModel.headers.length + 1];
		System.arraycopy(
			tableModel.headers,
			0,
			headers,
			0,
			tableModel.headers.length);
		headers[headers.length - 1] = " ";
		tableModel.headers = headers;
		// The model index is the last header position: with 3 headers it is 2, which also lies
		// past any columns removed only from the view.
		table.addColumn(new TableColumn(tableModel.headers.length - 1));
	}

	protected void insertRowBelow() {
		// With nothing selected the row goes after the last row.
		int row = table.getSelectedRow();
		// With row 2 selected the empty row goes in at index 3.
		tableModel.rows.add(row < 0 ? tableModel.rows.size() : row + 1, new HashMap());
		table.updateUI();
	}

	/**
	 * Builds a two-field RowSet with five rows, holding the letters A to E and the quantities 10
	 * to 50.
	 */
	public RowSet createSampleData() {
		ArrayList fields = new ArrayList();
		fields.add(new Field(Messages.get("doc.d.Category")));
		fields.add(new Field(Messages.get("doc.d.Quantity")));

		RowSet data = new RowSet(fields);

		for (int i = 0; i < 5; i++) {
			Row row = data.add();
			row.set(0, String.valueOf((char) (65 + i)));
			row.set(1, String.valueOf((i + 1) * 10));
		}
		return data;
	}

	/**
	 * 
	 * @param rowSet RowSet. Data to display
	 */
	public void showData(RowSet rowSet) {
		accepted = false;

		if (rowSet == null) {
			rowSet = createSampleData();
		}
		this.setRowSet(rowSet);

		// A RowSet with no fields gets one blank column so the table has a cell to edit.
		if (rowSet.fieldSize() == 0) {
			appendColumn();
		}
		// The dialog was made modal in the constructor, so this call blocks until the dialog is
		// closed.
		this.setVisible(true);
	}

	/**
	 * 
	 * @param rowSet RowSet
	 */
	protected void setRowSet(RowSet rowSet) {
		// Converts the RowSet into a new ArrayTableModel: each field gets a random key, row 0 maps
		// each key to its field name, and every data row is rekeyed from field name to key.
		String[] keys = new String[rowSet.fieldSize()];
		String[] headers = new String[rowSet.fieldSize()];

		ArrayList rows = new ArrayList();
		Map map = new HashMap();

		for (int i = 0; i < headers.length; i++) {
			keys[i] = HexUtil.randomKey();
			headers[i] = rowSet.fieldAt(i).name;
			map.put(keys[i], rowSet.fieldAt(i).name);
		}

		// the first model row holds the field names
		rows.add(map);

		for (int i = 0; i < rowSet.size(); i++) {
			Map result = rowSet.get(i).toMap();

			for (int j = 0; j < headers.length; j++) {
				// For a field named Qty with key k, the value stored under Qty moves to k.
				result.put(keys[j], result.remove(headers[j]));
			}
			rows.add(result);
		}

		// The headers are blanked only after the rekeying loop has used them; the field names show
		// in row 0 instead.
		for (int i = 0; i < headers.length; i++) {
			headers[i] = " ";
		}
		tableModel = new ArrayTableModel(keys, headers, null, rows);
		// A new model also rebuilds the view columns with JTable's default column creation, so
		// earlier view-only column removals no longer apply.
		table.setModel(tableModel);
		table.updateUI();
	}

	/**
	 * 
	 * @return RowSet Data entered
	 */
	public RowSet getRowSet() {

		if (tableModel.rows.size() > 0) {
			// editCellAt with an invalid cell first stops any edit in progress, so a value still
			// being typed is committed before it is read.
			table.editCellAt(-1, -1);
			ArrayList fields = new ArrayList();

			for (int i = 0; i < table.getColumnCount(); i++) {
				// Field names are read from row 0 in view column order, so row 0 must hold String
				// values.
				fields.add(new Field((String) table.getValueAt(0, i)));
			}

			RowSet data = new RowSet(fields);

			// Data starts at model row 1 and is read through the table, so values follow the view
			// column order used for the fields.
			for (int i = 1; i < tableModel.rows.size(); i++) {
				Row row = data.add();

				for (int j = 0; j < table.getColumnCount(); j++) {
					row.set(j, table.getValueAt(i, j));
				}
			}
			return data;
		}
		return new RowSet();
	}

	/**
	 * Inserts above the selected row, or at 1 under the field names when row 0 or nothing is
	 * selected. The selection then follows the old row down: with row 2 selected, the new row
	 * goes in at 2 and row 3 becomes selected.
	 */
	protected void insertRow() {

		int selectedRow = table.getSelectedRow();

		if (selectedRow < 1) {
			// Math.min covers an empty model: with no rows the new row goes in at 0.
			selectedRow = Math.min(1, tableModel.rows.size());
		}
		tableModel.rows.add(selectedRow, new HashMap());

		// Selection is skipped when the new row is the last one, as happens on an empty model.
		if (tableModel.rows.size() > selectedRow + 1) {
			table.setRowSelectionInterval(selectedRow + 1, selectedRow + 1);
		}
		table.updateUI();
	}

	/**
	 * Loads the data from its text form.
	 * @param text the encoded data
	 * 
	 */
	public void setDataText(String text) {

		// When parsing throws IllegalArgumentException the current data stays in the table.
		try {
			RowSet data = RowSetUtil.parse(text);
			setRowSet(data);
		}
		catch (IllegalArgumentException e) {
		}
	}

	/**
	 * 
	 * @return the edited data encoded as text
	 */
	public String getDataText() {
		// Returns an empty string when encoding throws HgException.
		try {
			return RowSetUtil.toText(getRowSet());
		}
		catch (HgException e) {
		}
		return "";
	}
}
