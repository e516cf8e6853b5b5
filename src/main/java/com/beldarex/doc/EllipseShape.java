/*
 * A line element whose two end points are kept as four integers in the parent's coordinates, on
 * top of the properties PropertyMap already holds. load reads them from a map and toMap writes
 * them back as strings, and createCopy goes through that round trip. createShape turns them into a
 * line relative to the element's own left and top, and paintLine draws it at a given origin.
 */
package com.beldarex.doc;

import com.hg.util.StringUtil;

import java.util.HashMap;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.Line2D;

/**
 * A line element from (startX, startY) to (endX, endY).
 */
public class EllipseShape extends PropertyMap {
	public int startX;
	public int startY;
	public int endX;
	public int endY;

	public EllipseShape(Document2 doc) {
		super(doc);
	}

	public EllipseShape(Document2 doc, HashMap map) {
		super(doc, map);
	}

	protected void initDefaults() {
		super.initDefaults();
		type = "line";
		height = 0;
		// Set after super.initDefaults, so the default width is already known: a new line runs
		// flat from x 0 to x width.
		endX = width;
	}

	public void load(HashMap map) {
		super.load(map);
		// The current value is the fallback, so a map without a key leaves that end point
		// unchanged.
		startX = StringUtil.getInt(map, "startX", startX);
		startY = StringUtil.getInt(map, "startY", startY);
		endX = StringUtil.getInt(map, "endX", endX);
		endY = StringUtil.getInt(map, "endY", endY);
	}

	public HashMap toMap() {
		HashMap map = super.toMap();
		map.put("startX", String.valueOf(startX));
		map.put("startY", String.valueOf(startY));
		map.put("endX", String.valueOf(endX));
		map.put("endY", String.valueOf(endY));
		return map;
	}

	protected ContentNode createCopy(Document2 doc) {
		return new EllipseShape(doc, toMap());
	}

	/** The line from (startX, startY) to (endX, endY), which are in the parent's space (PlainLine.updateBounds2). */
	public Shape createShape() {
		// Subtracting left and top puts the line in the element's own space, e.g. startX 30 with
		// left 10 gives x 20.
		return new Line2D.Double(startX - left, startY - top, endX - left, endY - top);
	}

	/** Draws the line in its colour and stroke with its origin at x, y. */
	public void paintLine(Graphics2D g, int x, int y) {
		// Without a colour the line is not drawn at all.
		if (color == null)
			return;
		// A copy takes the translation and style, so the caller's graphics are left unchanged.
		Graphics2D g2 = (Graphics2D) g.create();
		g2.translate(x, y);
		applyStyle(g2);
		g2.draw(createShape());
		g2.dispose();
	}
}
