/*
 * A parameter button that parses its options into rows and shows them in a read-only,
 * single-selection table inside a modal dialog titled by key. On accept it stores the picked row's
 * first column as the value and calls the owner's writeState.
 */
package com.beldarex.doc;

import com.hg.data.RowSet;
import com.hg.swing.BaseAction;
import com.hg.util.RowSetUtil;

import java.awt.BorderLayout;

import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.DefaultTableModel;

/**
 * Run parameter of type xselect: a row picked from the table given as the parameter's options
 * (rows as text); the value is the picked row's first column. The owner is told (writeState).
 */
public class XSelectField extends BaseAction {

	private XSelectable owner;
	private String options;
	private String key;

	public XSelectField(XSelectable owner, String options, String key) {
		this.owner = owner;
		this.options = options;
		this.key = key;
	}

	protected String getActionName() {
		return "table";
	}

	protected void onButton() {
		RowSet rows = RowSetUtil.parse(options);
		// No cell is editable, so the table serves only for picking.
		DefaultTableModel model = new DefaultTableModel(0, rows.fieldSize()) {
			public boolean isCellEditable(int row, int column) {
				return false;
			}
		};
		Object[] names = new Object[rows.fieldSize()];
		for (int i = 0; i < names.length; i++)
			names[i] = rows.fieldAt(i).name;
		model.setColumnIdentifiers(names);
		int selected = -1;
		for (int r = 0; r < rows.size(); r++) {
			Object[] row = new Object[names.length];
			for (int c = 0; c < names.length; c++)
				row[c] = rows.getCellValue(r, c);
			model.addRow(row);
			// The row whose first column equals the current value is preselected; when several
			// rows match, the last one wins.
			if (names.length > 0 && String.valueOf(row[0]).equals(getValue()))
				selected = r;
		}
		JTable table = new JTable(model);
		table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		if (selected >= 0)
			table.setRowSelectionInterval(selected, selected);
		DataDialog dialog = new DataDialog(this);
		dialog.setModal(true);
		dialog.setTitle(key);
		dialog.getContentPane().add(new JScrollPane(table), BorderLayout.CENTER);
		dialog.addBottomButtons();
		dialog.setSize(400, 300);
		dialog.setLocationRelativeTo(this);
		// The dialog is modal, so the selection is read only after it closes.
		dialog.setVisible(true);
		// Nothing changes on cancel, when no row is selected, or when the options have no columns.
		if (dialog.accepted && table.getSelectedRow() >= 0 && names.length > 0) {
			setValue(String.valueOf(model.getValueAt(table.getSelectedRow(), 0)));
			owner.writeState();
		}
	}
}
