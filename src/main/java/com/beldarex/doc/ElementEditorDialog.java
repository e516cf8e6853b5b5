/*
 * Modal name/value dialog for creating or changing XML elements and attributes. Every entry point
 * goes through open, which resets accepted and addMore, fills the fields and blocks on setVisible
 * until the dialog closes; callers then read accepted, addMore and getValue. commitText checks the
 * name before passing on to DataDialog.
 */
package com.beldarex.doc;

import com.hg.util.Messages;

import java.awt.BorderLayout;
import java.awt.GridLayout;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.dom4j.Attribute;
import org.dom4j.Element;

/**
 * Asks for the name and value of an XML element or attribute of the data pane: a new one
 * (showDialog, setRootMode), or an existing one changed in place (editElement, editAttribute).
 * addMore tells that the user wants to add another after this one.
 */
public class ElementEditorDialog extends DataDialog {

	public boolean addMore;
	JTextField nameField = new JTextField(24);
	JTextField valueField = new JTextField(24);
	JCheckBox moreBox = new JCheckBox(Messages.get("doc.AddMore"));

	public ElementEditorDialog(Editor owner) {
		super(owner);
		setModal(true);
		JPanel form = new JPanel(new GridLayout(0, 2, 4, 4));
		form.add(new JLabel(Messages.get("doc.ParamKey")));
		form.add(nameField);
		form.add(new JLabel(Messages.get("doc.ParamValue")));
		form.add(valueField);
		form.add(moreBox);
		getContentPane().add(form, BorderLayout.CENTER);
		addBottomButtons();
		pack();
	}

	/** Asks for the root element of new data; more is whether "add more" is offered. */
	public void setRootMode(boolean more) {
		open("", "", more);
	}

	/** Asks for a new element or attribute. */
	public void showDialog() {
		open("", "", true);
	}

	public void editElement(Element element) {
		// Only a leaf element shows its text; an element with child elements starts with an empty
		// value field.
		String text = element.elements().isEmpty() ? element.getText() : "";
		open(element.getName(), text, false);
		if (accepted) {
			element.setName(getValue("name"));
			// For an element with child elements, the value is written only when one was typed.
			if (element.elements().isEmpty() || getValue("value").length() > 0)
				element.setText(getValue("value"));
		}
	}

	public void editAttribute(Attribute attribute) {
		open(attribute.getName(), attribute.getValue(), false);
		if (accepted) {
			// A kept name updates the value in place; a new name replaces the attribute with a new
			// one on the same parent.
			if (getValue("name").equals(attribute.getName())) {
				attribute.setValue(getValue("value"));
			} else {
				Element parent = attribute.getParent();
				parent.remove(attribute);
				parent.addAttribute(getValue("name"), getValue("value"));
			}
		}
	}

	/** "name" or "value" as entered. */
	public String getValue(String key) {
		// The name is trimmed, so " id " and "id" are the same; the value is returned exactly as
		// typed.
		return key.equals("name") ? nameField.getText().trim() : valueField.getText();
	}

	private void open(String name, String value, boolean more) {
		accepted = false;
		addMore = false;
		nameField.setText(name);
		valueField.setText(value);
		moreBox.setVisible(more);
		moreBox.setSelected(false);
		setTitle(Messages.get(more ? "swing.Add" : "swing.Edit"));
		// The dialog is modal (setModal in the constructor), so this call returns only after it is
		// closed and accepted is set.
		setVisible(true);
	}

	/** OK: a name is required. */
	protected void commitText() {
		if (getValue("name").length() == 0) {
			JOptionPane.showMessageDialog(this, Messages.format("swing.PleaseInput", Messages.get("doc.ParamKey")));
			return;
		}
		// addMore is true only when the box was shown and ticked, so editElement and editAttribute
		// never report it.
		addMore = moreBox.isVisible() && moreBox.isSelected();
		super.commitText();
	}
}
