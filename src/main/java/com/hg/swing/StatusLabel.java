package com.hg.swing;

import javax.swing.JLabel;

/**
 * A label that shows a status or a read-only value.
 */
public class StatusLabel extends JLabel implements ValueComponent {

	public void setValue(String value) {
		setText(value);
	}
}
