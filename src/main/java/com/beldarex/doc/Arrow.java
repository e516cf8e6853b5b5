/*
 * Wraps a Stamp model in an editor view; the document constructor first creates a new Stamp for
 * it.
 */
package com.beldarex.doc;

/**
 * The view of an ellipse or arc element (Stamp).
 */
public class Arrow extends Shape2 {
	public Arrow(Editor context, Stamp model) {
		super(context, model);
	}

	public Arrow(Editor context, Document2 doc) {
		this(context, new Stamp(doc));
	}
}
