/*
 * A modal dialog that edits an expression in a TextEditor placed beside a list of choices. The
 * choices come from FieldChoices for the Editor around the owner, and a double click inserts one
 * at the caret. edit loads the text, shows the dialog and, since the dialog is modal, reads the
 * result only after it closes.
 */
package com.beldarex.doc;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.SwingUtilities;

import com.hg.swing.TextEditor;
import com.hg.util.Messages;

/**
 * Modal editor of an expression: the text, and a list of the document's parameters and page
 * tokens; a double click on one inserts it at the caret.
 */
public class ExpressionEditor extends DataDialog {
	private TextEditor area = new TextEditor();

	public ExpressionEditor(Component owner) {
		super(owner);
		setModal(true);
		setTitle(Messages.get("doc.Expression"));
		// The Editor is found by walking up from owner; when there is none, FieldChoices lists
		// only the page tokens.
		final JList choices = new JList(FieldChoices.get((Editor) SwingUtilities.getAncestorOfClass(Editor.class, owner)));
		choices.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				// replaceSelection inserts at the caret, or replaces the selected text when there
				// is any.
				if (e.getClickCount() == 2 && choices.getSelectedValue() != null)
					area.replaceSelection(String.valueOf(choices.getSelectedValue()));
			}
		});
		JScrollPane list = new JScrollPane(choices);
		list.setPreferredSize(new Dimension(140, 200));
		getContentPane().add(new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, new JScrollPane(area), list), BorderLayout.CENTER);
		addBottomButtons();
		setSize(480, 260);
	}

	/** The expression edited from text; null when cancelled. */
	public String edit(String text) {
		// Null text is shown as empty.
		area.setText(text == null ? "" : text);
		reset();
		initDialog();
		// The dialog is modal, so this call blocks until it closes, and accepted then tells
		// whether OK was pressed.
		setVisible(true);
		return accepted ? area.getText() : null;
	}
}
