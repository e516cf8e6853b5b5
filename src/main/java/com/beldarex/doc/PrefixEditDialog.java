/*
 * Shows a modal text editor for a paragraph prefix; the caller sets the text, calls show, then
 * reads confirmed and the trimmed text.
 */
package com.beldarex.doc;

import java.awt.BorderLayout;
import java.awt.Component;

import javax.swing.JScrollPane;

import com.hg.swing.TextEditor;
import com.hg.util.Messages;

/**
 * Modal editor of a paragraph prefix as keyword markup ("<text ...>", "<img ...>" ...);
 * confirmed tells whether it was closed with OK.
 */
public class PrefixEditDialog extends DataDialog {
	public boolean confirmed;
	private TextEditor area = new TextEditor();

	public PrefixEditDialog(Component owner) {
		super(owner);
		setModal(true);
		setTitle(Messages.get("doc.PrefixEdit"));
		getContentPane().add(new JScrollPane(area), BorderLayout.CENTER);
		addBottomButtons();
		setSize(480, 240);
	}

	public void setText(String text) {
		area.setText(text);
	}

	public String getText() {
		return area.getText().trim();
	}

	/**
	 * The dialog is modal, so super.show returns only after it closes; confirmed is cleared first
	 * so that a cancelled show never keeps an earlier OK.
	 */
	public void show() {
		confirmed = false;
		reset();
		initDialog();
		super.show();
		confirmed = accepted;
	}
}
