/*
 * A Shape that forwards every geometric question and path iteration to a wrapped outline, adding
 * only a colour that callers read through getBackColor. Since bounds, containment and iteration
 * calls pass straight through, it can stand wherever a Shape is expected while the colour travels
 * with it. Both fields are fixed at construction.
 */
package com.beldarex.doc;

import java.awt.Color;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

/**
 * The outline traced from an image, with the image's colour (its darkest), which a path drawn
 * from it takes as its fill when it has none.
 */
public class ImageShape implements Shape {

	private final Shape outline;
	private final Color backColor;

	public ImageShape(Shape outline, Color backColor) {
		this.outline = outline;
		this.backColor = backColor;
	}

	public Color getBackColor() {
		return backColor;
	}

	public Rectangle getBounds() {
		return outline.getBounds();
	}

	public Rectangle2D getBounds2D() {
		return outline.getBounds2D();
	}

	public boolean contains(double x, double y) {
		return outline.contains(x, y);
	}

	public boolean contains(Point2D p) {
		return outline.contains(p);
	}

	public boolean intersects(double x, double y, double w, double h) {
		return outline.intersects(x, y, w, h);
	}

	public boolean intersects(Rectangle2D r) {
		return outline.intersects(r);
	}

	public boolean contains(double x, double y, double w, double h) {
		return outline.contains(x, y, w, h);
	}

	public boolean contains(Rectangle2D r) {
		return outline.contains(r);
	}

	/**
	 * The transform is applied by the outline itself; this class adds no change of its own.
	 */
	public PathIterator getPathIterator(AffineTransform at) {
		return outline.getPathIterator(at);
	}

	public PathIterator getPathIterator(AffineTransform at, double flatness) {
		return outline.getPathIterator(at, flatness);
	}
}
