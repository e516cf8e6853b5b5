/*
 * Modal text editor with a toolbar for cut, copy, paste and select all. showFor edits the text of
 * an EditTarget and writes it back on commit. editText edits a plain string and returns the result
 * once the dialog closes. Both load the text, put the caret at the start and block in setVisible
 * until the dialog is dismissed.
 */
package com.beldarex.doc;

import com.hg.swing.ActionToolBar;
import com.hg.swing.EditTarget;
import com.hg.swing.Resource;
import com.hg.swing.SwingUtil;
import com.hg.util.Messages;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JToolBar;
import javax.swing.text.JTextComponent;

public class TextEditDialog extends DataDialog implements ActionListener  {

	protected JToolBar toolBar;
	public HeaderPanel editor;
	/**
	 * Set by showFor and cleared by editText; commitText writes back only while it is non-null.
	 */
	public EditTarget target;
	
	public TextEditDialog(Editor docEditor) {
		super(docEditor);
		editor = new HeaderPanel(docEditor);
		getContentPane().add(SwingUtil.wrapPadded(editor, 4), 
			BorderLayout.CENTER);
		getContentPane().add(createButtonPanel(), BorderLayout.SOUTH);

		setSize(320, 240);
		reset();

		toolBar = new JToolBar();
		toolBar.setRollover(true);
		
		JButton button;

		button = new JButton(Resource.getIcon("cut"));
		button.setName("cut");
		button.setToolTipText(Messages.get("swing.Cut"));
		button.addActionListener(this);
		// The toolbar buttons never take focus, so focus stays in the text pane when they are
		// clicked.
		button.setFocusable(false);
		toolBar.add(button);

		button = new JButton(Resource.getIcon("copy"));
		button.setName("copy");
		button.setToolTipText(Messages.get("swing.Copy"));
		button.addActionListener(this);
		button.setFocusable(false);
		toolBar.add(button);

		button = new JButton(Resource.getIcon("paste"));
		button.setName("paste");
		button.setToolTipText(Messages.get("swing.Paste"));
		button.addActionListener(this);
		button.setFocusable(false);
		toolBar.add(button);

		button = new JButton(Resource.getIcon("selectall"));
		button.setName("selectall");
		button.setToolTipText(Messages.get("swing.SelectAll"));
		button.addActionListener(this);
		button.setFocusable(false);
		toolBar.add(button);

		getContentPane().add(new ActionToolBar(toolBar, this), BorderLayout.NORTH);
		
		setTitle(Messages.get("doc.EditText"));
		setModal(true);
	}
	
	protected void commitText() {
		if (target != null) {
			// A read-only text component target is never written; any other component always
			// receives the edited text.
			if (target.component instanceof JTextComponent) {
				if (((JTextComponent)target.component).isEditable()) {
					target.setText(editor.getText());
				}
			} else {
				target.setText(editor.getText());
			}
		}
		super.commitText();
	}

	public void showFor(EditTarget target) {
		this.target = target;
		editor.setText(target.getText());
		editor.textPane.setCaretPosition(0);
		setLocationRelativeTo(target.component);
		editor.textPane.requestFocus();
		
		// The editor mirrors the target's editability, so a read-only field is shown but cannot be
		// changed.
		if (target.component instanceof JTextComponent && 
			!((JTextComponent)target.component).isEditable()) {
			editor.textPane.setEditable(false);
		} else {
			editor.textPane.setEditable(true);
		}
		
		setVisible(true);
	}
	
	public String editText(String text) {
		reset();
		// Cleared so that commitText does not write this text into a target left over from an
		// earlier showFor.
		target = null;
		editor.textPane.setEditable(true);
		editor.setText(text);
		editor.textPane.setCaretPosition(0);
		editor.textPane.requestFocus();
		setVisible(true);
		// The dialog is modal, so this runs only after it closes; null means the dialog was not
		// accepted.
		return accepted ? editor.getText() : null;
	}

	public void actionPerformed(ActionEvent e) {
		String cmd = ((JButton)e.getSource()).getName();
		if (cmd.equals("cut")) {
			// With nothing selected, cut and copy act on the whole text.
			if (editor.textPane.getSelectedText() == null) editor.textPane.selectAll();
			editor.textPane.cut();
		} else if (cmd.equals("copy")) {
			if (editor.textPane.getSelectedText() == null) editor.textPane.selectAll();
			editor.textPane.copy();
		} else if (cmd.equals("paste")) {
			editor.textPane.paste();
		} else if (cmd.equals("selectall")) {
			editor.textPane.selectAll();
		}
	}
}
