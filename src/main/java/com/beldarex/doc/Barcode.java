/*
 * Holds a polygon element: a PropertyMap that adds shapeType to the map it loads and saves, and
 * draws itself as a regular polygon fitted to its box.
 */
package com.beldarex.doc;

import com.hg.util.StringUtil;

import java.util.HashMap;
import java.awt.Shape;
import java.awt.geom.GeneralPath;

/**
 * A polygon element; its number of corners is the attribute "points".
 */
public class Barcode extends PropertyMap {
	/** The kind of polygon, as the editor names it. */
	public String shapeType;

	public Barcode(Document2 doc) {
		super(doc);
	}

	public Barcode(Document2 doc, HashMap map) {
		super(doc, map);
	}

	protected void initDefaults() {
		super.initDefaults();
		type = "polygon";
		shapeType = "";
	}

	public void load(HashMap map) {
		super.load(map);
		shapeType = StringUtil.getString(map, "shapeType", shapeType);
	}

	public HashMap toMap() {
		HashMap map = super.toMap();
		map.put("shapeType", shapeType);
		return map;
	}

	protected ContentNode createCopy(Document2 doc) {
		return new Barcode(doc, toMap());
	}

	/** The regular polygon of "points" corners (3 or more, 5 when not given) in the box, a corner at the top. */
	public Shape createShape() {
		// A "points" value below 3 still gives a triangle.
		int n = Math.max(3, com.hg.util.IndexUtil.toInt(attributes.get("points"), 5));
		GeneralPath path = new GeneralPath();
		for (int i = 0; i < n; i++) {
			// Corners go clockwise from the top: for 4 points in a 100 by 60 box they are (50,0),
			// (100,30), (50,60) and (0,30).
			double a = -Math.PI / 2 + 2 * Math.PI * i / n;
			double x = width / 2.0 * (1 + Math.cos(a)), y = height / 2.0 * (1 + Math.sin(a));
			if (i == 0)
				path.moveTo(x, y);
			else
				path.lineTo(x, y);
		}
		path.closePath();
		return path;
	}
}
