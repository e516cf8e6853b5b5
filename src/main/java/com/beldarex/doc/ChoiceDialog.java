/*
 * Modal list of strings that allows one pick, with the dialog's bottom buttons; after it closes,
 * the caller reads getSelected.
 */
package com.beldarex.doc;

import java.awt.BorderLayout;

import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

/**
 * Modal choice of one entry of a list; accepted tells whether it was closed with OK.
 */
public class ChoiceDialog extends DataDialog {
	private JList list;

	public ChoiceDialog(String[] items, String title) {
		super(null);
		setModal(true);
		setTitle(title);
		list = new JList(items);
		list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		// The first entry starts selected, so OK without a click still returns an entry; an empty
		// list leaves nothing selected.
		if (items.length > 0)
			list.setSelectedIndex(0);
		getContentPane().add(new JScrollPane(list), BorderLayout.CENTER);
		addBottomButtons();
		pack();
	}

	/** The chosen entry; null when none is selected. */
	public String getSelected() {
		return (String) list.getSelectedValue();
	}
}
