/*
 * A text field that FormItem reads through ValueComponent: getText comes from JTextField, and
 * setValue just sets the text.
 */
package com.hg.swing;

import javax.swing.JTextField;

/**
 * A one-line text field: the value of a run parameter of type text (the run dialog's default
 * field), or a status shown in it.
 */
public class StatusLabel extends JTextField implements ValueComponent {

	public void setValue(String value) {
		setText(value);
	}
}
