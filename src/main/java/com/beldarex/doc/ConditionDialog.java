/*
 * Modal editor of one element's "if" attribute. It takes its target once at construction, fills an
 * editable combo with field choices and the current value, and writes the result back on commit.
 */
package com.beldarex.doc;

import java.awt.BorderLayout;

import javax.swing.JComboBox;
import javax.swing.JLabel;

import com.hg.util.Messages;

/**
 * The condition attribute ("if") of the current element: the element is output only where the
 * expression holds; empty removes the condition. Works on the focused element, else on the first
 * selected one.
 */
public class ConditionDialog extends DataDialog {
	private Editor editor;
	private Shape2 target;
	private JComboBox conditionBox;

	public ConditionDialog(Editor editor) {
		super(editor);
		this.editor = editor;
		setModal(true);
		setTitle(Messages.get("doc.IfAtt"));
		Cursors view = editor.getCurrentView();
		// With no focused shape and no selection, the target is null and the combo is disabled.
		target = view instanceof Shape2 ? (Shape2) view : editor.shapeSelection.peekFirst();
		conditionBox = new JComboBox(FieldChoices.get(editor));
		conditionBox.setEditable(true);
		Object value = target == null ? null : target.model.getAttribute("if");
		conditionBox.setSelectedItem(value == null ? "" : value.toString());
		conditionBox.setEnabled(target != null);
		getContentPane().add(new JLabel(Messages.get("doc.IfAtt")), BorderLayout.NORTH);
		getContentPane().add(conditionBox, BorderLayout.CENTER);
		addBottomButtons();
		setSize(360, 130);
		initDialog();
	}

	/**
	 * The parent's commit runs first. The combo editor's text is read so that typed text counts,
	 * then trimmed and stored; "" clears the condition.
	 */
	protected void commitText() {
		super.commitText();
		if (target != null) {
			Object value = conditionBox.getEditor().getItem();
			target.setProperty("if", value == null ? "" : value.toString().trim());
			target.repaint();
			editor.changed();
		}
	}
}
