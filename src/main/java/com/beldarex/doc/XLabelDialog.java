/*
 * A modal text area for editing a string: call setText, then showDialog, which resets the dialog,
 * runs initDialog and blocks until it closes, then read getText.
 */
package com.beldarex.doc;

import java.awt.BorderLayout;

import javax.swing.JScrollPane;

import com.hg.swing.TextEditor;
import com.hg.util.Messages;

/**
 * Modal editor of the value of an xlabel input: the label's document as document XML.
 */
public class XLabelDialog extends DataDialog {
	private TextEditor area = new TextEditor();

	public XLabelDialog(Editor editor) {
		super(editor);
		setModal(true);
		setTitle(Messages.get("doc.EditText"));
		getContentPane().add(new JScrollPane(area), BorderLayout.CENTER);
		addBottomButtons();
		setSize(480, 300);
	}

	public void setText(String text) {
		area.setText(text);
		// The caret goes to the start, so a long text opens at its top.
		area.setCaretPosition(0);
	}

	public String getText() {
		return area.getText();
	}

	public void showDialog() {
		reset();
		initDialog();
		setVisible(true);
	}
}
