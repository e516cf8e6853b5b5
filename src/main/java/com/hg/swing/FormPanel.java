/*
 * Stacks FormItems top to bottom and reaches each one by its key through a linear search of the
 * panel's direct children. Other components added to the panel are skipped, and setting an unknown
 * key does nothing.
 */
package com.hg.swing;

import java.awt.Component;

import javax.swing.BoxLayout;
import javax.swing.JPanel;

/**
 * A column of FormItems whose values are read and written by key.
 */
public class FormPanel extends JPanel {

	public FormPanel() {
		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
	}

	private FormItem getItem(String key) {
		Component[] items = getComponents();
		for (int i = 0; i < items.length; i++) {
			// When keys repeat, the first row with the key wins.
			if (items[i] instanceof FormItem && ((FormItem) items[i]).key.equals(key)) {
				return (FormItem) items[i];
			}
		}
		return null;
	}

	public void setField(String key, String value) {
		FormItem item = getItem(key);
		if (item != null) {
			item.setValue(value);
		}
	}

	/** The value under key; null when there is no such field. */
	public String getField(String key) {
		FormItem item = getItem(key);
		return item == null ? null : item.getValue();
	}
}
