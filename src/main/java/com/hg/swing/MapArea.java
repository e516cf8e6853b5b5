/*
 * Ties a text to a shape on a page. The two-argument constructor puts the area on page 0.
 */
package com.hg.swing;

import java.awt.Shape;

/**
 * An area of a page with its text: a link target, a tooltip or a name.
 */
public class MapArea {

	public String text;
	public Shape shape;
	public int page;

	public MapArea(String text, Shape shape) {
		this(text, shape, 0);
	}

	public MapArea(String text, Shape shape, int page) {
		this.text = text;
		this.shape = shape;
		this.page = page;
	}
}
