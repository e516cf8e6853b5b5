package com.beldarex.doc;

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
		outline = new Glyph();
	}

	public void load(HashMap map) {
		super.load(map);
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

	protected ContentNode createCopy(Document2 doc) {
		return new GlyphElement(doc, toMap());
	}
}
