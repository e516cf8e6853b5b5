/*
 * A PropertyMap node typed "ellipse" whose shape is the ellipse filling its box.
 */
package com.beldarex.doc;

import java.util.HashMap;
import java.awt.Shape;
import java.awt.geom.Ellipse2D;

/**
 * An ellipse element, or an arc of one.
 */
public class Stamp extends PropertyMap {
	public Stamp(Document2 doc) {
		super(doc);
	}

	public Stamp(Document2 doc, HashMap map) {
		super(doc, map);
	}

	protected void initDefaults() {
		super.initDefaults();
		type = "ellipse";
	}

	protected ContentNode createCopy(Document2 doc) {
		return new Stamp(doc, toMap());
	}

	/** The ellipse in the box. */
	public Shape createShape() {
		// The ellipse is in the node's own coordinates from (0, 0); placing it on the page is left
		// to the caller.
		return new Ellipse2D.Double(0, 0, width, height);
	}
}
