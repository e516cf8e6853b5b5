/*
 * Reads and writes the text of a wrapped Swing component, trying the ValueComponent accessors
 * first and then JTextComponent. Any other component reads as an empty string and ignores writes.
 */
package com.hg.swing;

import javax.swing.JComponent;
import javax.swing.text.JTextComponent;

/**
 * The component whose text an editor dialog edits.
 */
public class EditTarget {

	public JComponent component;

	public EditTarget(JComponent component) {
		this.component = component;
	}

	public String getText() {
		// The ValueComponent test comes first, so a component of both kinds is read through its
		// getText and written through setValue.
		if (component instanceof ValueComponent) {
			return ((ValueComponent) component).getText();
		}
		return component instanceof JTextComponent ? ((JTextComponent) component).getText() : "";
	}

	public void setText(String text) {
		if (component instanceof ValueComponent) {
			((ValueComponent) component).setValue(text);
		} else if (component instanceof JTextComponent) {
			((JTextComponent) component).setText(text);
		}
	}
}
