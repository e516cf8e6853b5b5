/*
 * Builds one form row as a panel, with a fixed-width label on the west side and the input
 * component filling the rest. It converts the row's value to and from text according to the
 * component's kind. getValue and setValue test the kinds in the same order, so a component of
 * several kinds goes through the same branch both ways. A kind they do not handle reads as null
 * and ignores writes.
 */
package com.hg.swing;

import java.awt.BorderLayout;
import java.awt.Dimension;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.text.JTextComponent;

/**
 * One labelled row of a form: the value of the component under a key. height, when set, is the
 * row's height.
 */
public class FormItem extends JPanel {

	public String key;
	public JComponent component;
	public int height;

	public FormItem(String key, String label, JComponent component, String hint) {
		super(new BorderLayout(4, 0));
		this.key = key;
		this.component = component;
		JLabel l = new JLabel(label);
		// Fixes the label width at 100 pixels but keeps its natural height, so labels in stacked
		// rows line up.
		l.setPreferredSize(new Dimension(100, l.getPreferredSize().height));
		l.setToolTipText(hint);
		component.setToolTipText(hint);
		add(l, BorderLayout.WEST);
		add(component, BorderLayout.CENTER);
	}

	public String getValue() {
		if (component instanceof ValueComponent) {
			return ((ValueComponent) component).getText();
		} else if (component instanceof JTextComponent) {
			return ((JTextComponent) component).getText();
		} else if (component instanceof TextEditorPane) {
			return ((TextEditorPane) component).getText();
		} else if (component instanceof JComboBox) {
			Object v = ((JComboBox) component).getSelectedItem();
			if (v instanceof ComboItem) {
				v = ((ComboItem) v).value;
			}
			return v == null ? "" : v.toString();
		} else if (component instanceof JLabel) {
			return ((JLabel) component).getText();
		}
		return null;
	}

	public void setValue(String value) {
		if (value == null) {
			value = "";
		}
		if (component instanceof ValueComponent) {
			((ValueComponent) component).setValue(value);
		} else if (component instanceof JTextComponent) {
			((JTextComponent) component).setText(value);
		} else if (component instanceof TextEditorPane) {
			((TextEditorPane) component).setText(value);
		} else if (component instanceof JComboBox) {
			JComboBox box = (JComboBox) component;
			Object item = value;
			// The loop stops at the first ComboItem whose value equals the text. If none matches,
			// item stays the plain string and that string is selected, e.g. "z" among items valued
			// "a" and "b".
			for (int i = 0; i < box.getItemCount() && item == value; i++) {
				if (box.getItemAt(i) instanceof ComboItem && value.equals(((ComboItem) box.getItemAt(i)).value)) {
					item = box.getItemAt(i);
				}
			}
			box.setSelectedItem(item);
		} else if (component instanceof JLabel) {
			((JLabel) component).setText(value);
		}
	}

	public Dimension getPreferredSize() {
		Dimension d = super.getPreferredSize();
		// A positive height overrides only the preferred height; the width is still computed by
		// the BorderLayout.
		return height > 0 ? new Dimension(d.width, height) : d;
	}

	public Dimension getMaximumSize() {
		// Width is unbounded but height is capped at the preferred one, so a layout that honours
		// maximum sizes stretches the row sideways only.
		return new Dimension(Integer.MAX_VALUE, getPreferredSize().height);
	}
}
