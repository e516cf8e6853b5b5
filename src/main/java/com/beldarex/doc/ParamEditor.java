/*
 * A modal form dialog for one OptionItem parameter. showAdd starts from a fresh item, and showEdit
 * from whatever param already holds. Both go through open, which loads the fields and blocks until
 * the dialog closes. commitText checks the key, copies every field back into param and sets
 * confirmed before handing on to DataDialog. Callers read param, confirmed and continueAdding once
 * showAdd or showEdit returns.
 */
package com.beldarex.doc;

import com.hg.util.Messages;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

/**
 * The dialog that adds a document parameter or edits one in place. After showAdd, param is the
 * new OptionItem when confirmed; continueAdding tells that it was closed with "add next".
 */
public class ParamEditor extends DataDialog {

	/** The types a parameter can have, one form row each in RunDialog. */
	public static final String[] TYPES = { "text", "textarea", "combo", "select", "list", "radio", "check", "password",
			"hidden", "file", "image", "color", "font", "date", "data", "xdata", "shape", "xdoc", "xselect" };

	/**
	 * Must be set before showEdit, because open reads its fields directly.
	 */
	public OptionItem param;
	/**
	 * True only after a commit has passed the key check; open resets it.
	 */
	public boolean confirmed;
	public boolean continueAdding;

	JTextField keyField = new JTextField(20);
	JTextField labelField = new JTextField();
	/**
	 * Made editable in the constructor, so a type that is not in TYPES can be typed in.
	 */
	JComboBox typeBox = new JComboBox(TYPES);
	JTextField valueField = new JTextField();
	JTextArea optionsArea = new JTextArea(4, 20);
	JTextField hintField = new JTextField();
	JButton nextButton = new JButton(Messages.get("doc.AddNext"));
	private boolean adding;

	public ParamEditor(Editor owner) {
		super(owner);
		setModal(true);
		typeBox.setEditable(true);
		JPanel form = new JPanel(new GridBagLayout());
		addRow(form, 0, "doc.ParamKey", keyField);
		addRow(form, 1, "doc.ParamLabel", labelField);
		addRow(form, 2, "doc.ParamType", typeBox);
		addRow(form, 3, "doc.ParamValue", valueField);
		addRow(form, 4, "doc.a.Option", new JScrollPane(optionsArea));
		addRow(form, 5, "doc.ParamHint", hintField);
		getContentPane().add(form, BorderLayout.CENTER);
		JPanel buttons = createButtonPanel();
		nextButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Set before commitText so that an accepted "add next" is reported; commitText
				// clears it again when the key is empty.
				continueAdding = true;
				commitText();
			}
		});
		// Index 0 puts "add next" ahead of the buttons that createButtonPanel added.
		buttons.add(nextButton, 0);
		getContentPane().add(buttons, BorderLayout.SOUTH);
		pack();
	}

	private void addRow(JPanel form, int row, String label, JComponent c) {
		// The label and the field share gridy = row. The label takes the next free column and the
		// field takes column 1. Only the field gets weightx and horizontal fill, so it alone
		// stretches with the dialog.
		GridBagConstraints gc = new GridBagConstraints();
		gc.gridy = row;
		gc.insets = new Insets(2, 4, 2, 4);
		gc.anchor = GridBagConstraints.NORTHWEST;
		form.add(new JLabel(Messages.get(label)), gc);
		gc.gridx = 1;
		gc.weightx = 1;
		gc.fill = GridBagConstraints.HORIZONTAL;
		form.add(c, gc);
	}

	/** Asks for a new parameter; a key ending in "date" gives a date parameter unless a type was chosen. */
	public void showAdd() {
		adding = true;
		param = new OptionItem();
		setTitle(Messages.get("doc.AddParam"));
		open();
	}

	/** Edits param in place. */
	public void showEdit() {
		adding = false;
		setTitle(Messages.get("doc.EditParam"));
		open();
	}

	private void open() {
		confirmed = false;
		continueAdding = false;
		// accepted is inherited from DataDialog and is reset here along with the other flags.
		accepted = false;
		keyField.setText(param.key);
		labelField.setText(param.label);
		typeBox.setSelectedItem(param.type);
		valueField.setText(param.value);
		optionsArea.setText(param.options);
		hintField.setText(param.hint);
		// "Add next" is offered only while adding.
		nextButton.setVisible(adding);
		keyField.requestFocusInWindow();
		// The dialog is modal, so this call returns only after the dialog closes.
		setVisible(true);
	}

	/** OK or "add next": an empty key is refused; the form is written into param. */
	protected void commitText() {
		String key = keyField.getText().trim();
		if (key.length() == 0) {
			continueAdding = false;
			JOptionPane.showMessageDialog(this, Messages.format("swing.PleaseInput", Messages.get("doc.ParamKey")));
			return;
		}
		String type = String.valueOf(typeBox.getSelectedItem());
		// The date rule applies only to a new parameter whose type was left at "text". For
		// example, key "StartDate" becomes "date", but "StartDate" with "combo" chosen keeps
		// "combo".
		if (adding && type.equals("text") && (key.toLowerCase().endsWith("date") || key.endsWith("日期")))
			type = "date";
		param.key = key;
		param.label = labelField.getText();
		param.type = type;
		param.value = valueField.getText();
		param.options = optionsArea.getText();
		param.hint = hintField.getText();
		confirmed = true;
		super.commitText();
	}
}
