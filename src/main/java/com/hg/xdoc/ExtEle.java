/*
 * Gives a subclass attribute lookups and a box size. The default paint turns the colour and stroke
 * attributes into a fill and outline. addHref collects link areas while painting.
 */
package com.hg.xdoc;

import com.hg.swing.MapArea;
import com.hg.util.IndexUtil;
import com.hg.util.TextFormat;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * 扩展元素
 * <p>An element that paints itself at its size from its attributes. The element kind that holds
 * it gives it the attributes ("color", "fillColor" and "strokeWidth" among them) and the size,
 * then calls paint with the graphics origin at the element's top-left corner. A subclass either
 * overrides paint, or only getShape, which the default paint fills and strokes.
 */
public abstract class ExtEle {

	/**
	 * Starts empty, so lookups before setAttributes return their defaults. setAttributes keeps the
	 * given map itself, so later changes to that map are seen.
	 */
	private Map attributes = new HashMap();
	private int width;
	private int height;
	/**
	 * Links added while painting (MapArea: the href and its area in device space); the holder
	 * clears it before each paint.
	 */
	public ArrayList hrefs = new ArrayList();

	public void setAttributes(Map attributes) {
		this.attributes = attributes;
	}

	public void setSize(int width, int height) {
		this.width = width;
		this.height = height;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	/**
	 * A missing attribute reads as "".
	 */
	public String getAttribute(String name) {
		return getAttribute(name, "");
	}

	/**
	 * A missing or empty attribute reads as the default.
	 */
	public String getAttribute(String name, String defaultValue) {
		Object value = attributes.get(name);
		// An empty string counts as missing, so a "strokeWidth" of "" still gives the default 1.
		if (value == null || value.toString().length() == 0) {
			return defaultValue;
		}
		return value.toString();
	}

	/**
	 * Line colour, null when none is set.
	 */
	public Color getColor() {
		return TextFormat.toColor(getAttribute("color"), null);
	}

	/**
	 * Fill colour, null when none is set.
	 */
	public Color getFillColor() {
		return TextFormat.toColor(getAttribute("fillColor"), null);
	}

	public double getStrokeWidth() {
		return IndexUtil.toDouble(getAttribute("strokeWidth", "1"));
	}

	public Dimension getPreferredSize() {
		return new Dimension(width, height);
	}

	/**
	 * The element's own outline; null when the element only paints.
	 */
	public Shape getShape() {
		return null;
	}

	/**
	 * The outline to draw, fill or clip by: getShape, or the element's box when that is null.
	 */
	public Shape getExtShape() {
		Shape shape = getShape();
		if (shape == null) {
			// The box starts at the origin, matching the holder's graphics whose origin is the
			// element's corner.
			shape = new Rectangle(0, 0, width, height);
		}
		return shape;
	}

	/**
	 * Fills the outline with the fill colour and strokes it with the line colour, each only when
	 * set.
	 */
	public void paint(Graphics2D g) {
		Shape shape = getExtShape();
		// The fill comes before the outline so the stroke stays visible on top; each colour is
		// parsed again on every call.
		if (getFillColor() != null) {
			g.setColor(getFillColor());
			g.fill(shape);
		}
		if (getColor() != null) {
			g.setColor(getColor());
			// The stroke width applies only to the outline, and both colour and stroke stay set on
			// g after paint returns.
			g.setStroke(new BasicStroke((float) getStrokeWidth()));
			g.draw(shape);
		}
	}

	/**
	 * Records a link over rect, which is in g's user space.
	 */
	protected void addHref(Graphics2D g, Rectangle2D rect, String href) {
		// The rectangle is mapped through g's current transform and its bounding box is kept, so
		// (0,0,10,10) under a translate by (100,50) is recorded as (100,50,10,10).
		hrefs.add(new MapArea(href, g.getTransform().createTransformedShape(rect).getBounds()));
	}
}
