package com.beldarex.doc;

import com.hg.util.StringUtil;

import java.awt.Color;
import java.util.HashMap;

/**
 * A static text element: one text drawn to fill its box, filled with fillColor; curved text
 * follows an arc.
 */
public class Sketch extends PropertyMap {
	public String text;
	public String fontName;
	/** Style flags as a text run stores them: "bold,italic,underline" ... */
	public String fontStyle;
	public boolean bold;
	public boolean italic;
	public boolean curved;
	/** Fill behind the text. */
	public Color background;

	public Sketch(Document2 doc) {
		super(doc);
	}

	public Sketch(Document2 doc, HashMap map) {
		super(doc, map);
	}

	protected void initDefaults() {
		super.initDefaults();
		type = "stext";
		text = "";
		fontName = XFont.defaultFontName;
		fontStyle = "";
	}

	public void load(HashMap map) {
		super.load(map);
		text = StringUtil.getString(map, "text", text);
		fontName = StringUtil.getString(map, "fontName", fontName);
		fontStyle = StringUtil.getString(map, "fontStyle", fontStyle);
		bold = StringUtil.getBoolean(map, "bold", bold);
		italic = StringUtil.getBoolean(map, "italic", italic);
		curved = StringUtil.getBoolean(map, "curved", curved);
		background = getColor(map, "background", background);
	}

	public HashMap toMap() {
		HashMap map = super.toMap();
		map.put("text", text);
		map.put("fontName", fontName);
		map.put("fontStyle", fontStyle);
		map.put("bold", String.valueOf(bold));
		map.put("italic", String.valueOf(italic));
		map.put("curved", String.valueOf(curved));
		map.put("background", format(background));
		return map;
	}

	protected ContentNode createCopy(Document2 doc) {
		return new Sketch(doc, toMap());
	}

	public String toString() {
		return text;
	}
}
