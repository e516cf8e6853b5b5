/*
 * The editor view of a GlyphElement. It cannot be resized by hand and takes its size from the
 * glyph's "bounds" attribute when laid out.
 */
package com.beldarex.doc;

import com.hg.util.IndexUtil;

/**
 * The view of a glyph in the text (GlyphElement): a character drawn by its outline, or a picture.
 */
public class InsertedElement extends Shape2 {
	/** The glyph element shown. */
	public GlyphElement node;

	public InsertedElement(Editor context, GlyphElement model) {
		super(context, model);
		node = model;
		resizable = false;
	}

	/** Takes the size of the glyph's bounds ("x,y,w,h") when it has them, then lays it out anew. */
	public void layoutElement() {
		// A missing attribute becomes "null", a single part, so the size is kept. Parts that are
		// not numbers also keep the current size, and sizes below 1 become 1.
		String[] bounds = String.valueOf(node.getAttribute("bounds")).split(",");
		if (bounds.length == 4) {
			node.width = Math.max(1, IndexUtil.toInt(bounds[2].trim(), node.width));
			node.height = Math.max(1, IndexUtil.toInt(bounds[3].trim(), node.height));
		}
		node.layout();
		updateBounds();
		repaint();
	}
}
