/*
 * Shows a modal, line-wrapping text area above the bottom buttons of DataDialog; prompt fills and
 * selects the start text, resets the dialog and blocks until it closes, then reads the result.
 */
package com.beldarex.doc;

import java.awt.BorderLayout;
import java.awt.Component;

import javax.swing.JScrollPane;

import com.hg.swing.TextEditor;
import com.hg.util.Messages;

/**
 * Modal prompt for a text of one or more lines (a location, a query ...).
 */
public class TextInputDialog extends DataDialog {
	private TextEditor area = new TextEditor();

	public TextInputDialog(Component owner) {
		super(owner);
		setModal(true);
		setTitle(Messages.get("swing.Text"));
		area.setLineWrap(true);
		getContentPane().add(new JScrollPane(area), BorderLayout.CENTER);
		addBottomButtons();
		setSize(480, 200);
	}

	/** The text entered, starting from text; null when cancelled. */
	public String prompt(String text) {
		area.setText(text == null ? "" : text);
		area.selectAll();
		reset();
		// The dialog is modal, so setVisible blocks and the next line runs only after it closes.
		setVisible(true);
		return accepted ? area.getText().trim() : null;
	}
}
