/*
 * A named paper size in pixels; toString returns the label, which is the text Swing lists and
 * combo boxes show for an item.
 */
package com.beldarex.doc;

/**
 * A paper of the quick page setup: its name and its size in pixels (96 a inch).
 */
public class PaperSize {
	public String label;
	public int width;
	public int height;

	public PaperSize(String label, int width, int height) {
		this.label = label;
		this.width = width;
		this.height = height;
	}

	public String toString() {
		return label;
	}
}
