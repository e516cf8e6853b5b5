/*
 * Shows the given field names in a list that allows several selections, with the names in selected
 * already chosen. After the dialog closes, getSelection turns the chosen rows back into a
 * comma-separated string.
 */
package com.beldarex.doc;

import java.awt.BorderLayout;
import java.util.Arrays;
import java.util.List;

import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

import com.hg.util.Messages;

/**
 * Modal choice of some of the fields of a data set, given and returned as names.
 */
public class FieldSelectDialog extends DataDialog {
	private JList list;

	public FieldSelectDialog(Editor editor, String[] fields, String[] selected) {
		super(editor);
		setModal(true);
		setTitle(Messages.format("doc.Select", Messages.get("doc.Field")));
		list = new JList(fields);
		list.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		// Names in selected that are not in fields have no row and are ignored.
		List chosen = Arrays.asList(selected);
		for (int i = 0; i < fields.length; i++)
			if (chosen.contains(fields[i]))
				list.addSelectionInterval(i, i);
		getContentPane().add(new JScrollPane(list), BorderLayout.CENTER);
		addBottomButtons();
		setSize(240, 300);
	}

	/** The chosen names joined with commas, in list order; null when cancelled. */
	public String getSelection() {
		if (!accepted)
			return null;
		StringBuffer sb = new StringBuffer();
		// getSelectedIndices is in ascending order, so the result follows the list order and not
		// the order of the clicks.
		int[] rows = list.getSelectedIndices();
		for (int i = 0; i < rows.length; i++)
			sb.append(i > 0 ? "," : "").append(list.getModel().getElementAt(rows[i]));
		return sb.toString();
	}
}
