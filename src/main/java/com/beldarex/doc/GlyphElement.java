/*
 * A PropertyMap whose drawing data (path, text, bounds, picture) lives in the Glyph holder rather
 * than in plain fields. load copies those four keys from the map into the holder, and toMap writes
 * them back with "" for any that are missing, so a copy made through createCopy keeps them.
 * paintContent draws the picture when there is one, otherwise the path scaled to fill the box, and
 * then the inherited content.
 */
package com.beldarex.doc;

import com.hg.doc.ImageLoader;
import com.hg.util.StringUtil;
import com.hg.util.TextFormat;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.HashMap;
import java.util.Iterator;

/**
 * A glyph in the text: a character drawn by its outline path, or a picture ("img").
 */
public class GlyphElement extends PropertyMap {
	private static final String[] KEYS = { "path", "text", "bounds", "img" };

	/** What the glyph draws. */
	public Glyph outline;

	/** The glyph's attributes: its outline path, its text, its bounds "x,y,w,h" and its picture. */
	public static class Glyph {
		/**
		 * Keyed by the names in KEYS; setAttribute takes any key, but toMap saves only the KEYS
		 * entries.
		 */
		HashMap values = new HashMap();

		public void setPath(String path) {
			values.put("path", path);
		}

		public void setText(String text) {
			values.put("text", text);
		}

		public void setBounds(String bounds) {
			values.put("bounds", bounds);
		}

		public void setAttribute(String key, String value) {
			values.put(key, value);
		}
	}

	public GlyphElement(Document2 doc) {
		super(doc);
	}

	public GlyphElement(Document2 doc, HashMap map) {
		super(doc, map);
	}

	protected void initDefaults() {
		super.initDefaults();
		type = "glyph";
		// Each element gets its own holder, so elements never share glyph values.
		outline = new Glyph();
	}

	public void load(HashMap map) {
		super.load(map);
		// A glyph made from a text run (a check or radio mark) is as high and wide as its font.
		if (!map.containsKey("width") && map.containsKey("fontSize"))
			width = height = StringUtil.getInt(map, "fontSize", width);
		for (int i = 0; i < KEYS.length; i++)
			if (map.containsKey(KEYS[i]))
				outline.values.put(KEYS[i], map.get(KEYS[i]));
	}

	public HashMap toMap() {
		HashMap map = super.toMap();
		for (int i = 0; i < KEYS.length; i++)
			map.put(KEYS[i], outline.values.containsKey(KEYS[i]) ? outline.values.get(KEYS[i]) : "");
		return map;
	}

	/** Draws the picture, or the outline path fitted to the box in the text's colour (black without one). */
	public void paintContent(Graphics2D g) {
		String img = String.valueOf(outline.values.getOrDefault("img", ""));
		String path = String.valueOf(outline.values.getOrDefault("path", ""));
		// A picture wins over a path; a picture that can't be resolved draws nothing.
		if (img.length() > 0) {
			BufferedImage image = ImageLoader.resolveImage(document, img);
			if (image != null)
				g.drawImage(image, 0, 0, width, height, null);
		} else if (path.length() > 0) {
			Shape shape = ShapePaths.parseShapeSpec(path, width, height);
			Rectangle2D b = shape.getBounds2D();
			// An empty or flat path is skipped, which also keeps the scale from dividing by zero.
			if (b.getWidth() > 0 && b.getHeight() > 0) {
				// Maps the path's own bounds onto the box. Bounds at (2,2) sized 8 by 4 in a 16 by
				// 8 box give factors 2 and 2; the translation, applied first, moves (2,2) to (0,0)
				// and (10,6) to (16,8).
				AffineTransform t = AffineTransform.getScaleInstance(width / b.getWidth(), height / b.getHeight());
				t.translate(-b.getX(), -b.getY());
				g.setColor(TextFormat.toColor(String.valueOf(getAttribute("fontColor")), Color.black));
				g.fill(t.createTransformedShape(shape));
			}
		}
		super.paintContent(g);
	}

	protected ContentNode createCopy(Document2 doc) {
		return new GlyphElement(doc, toMap());
	}
}
