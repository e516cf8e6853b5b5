package com.hg.swing;

/**
 * A combo entry that shows its label and stands for its value.
 */
public class ComboItem {

	public String label;
	public String value;

	public ComboItem(String label, String value) {
		this.label = label;
		this.value = value;
	}

	public String toString() {
		return label;
	}
}
