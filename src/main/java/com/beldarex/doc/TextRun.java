package com.beldarex.doc;

import com.hg.util.StringUtil;

import java.awt.Color;
import java.util.HashMap;

/**
 * A run of text with one style, inside a paragraph.
 */
public class TextRun extends ContentNode {
	public String text;
	public String fontName;
	public int fontSize;
	public boolean bold;
	public boolean italic;
	/** Thickness of the underline, 0 for none. */
	public int underline;
	public Color underlineColor;
	public boolean strike;
	public boolean aboveline;
	public boolean shadow;
	public boolean outline;
	public boolean blank;
	public boolean circle;
	public boolean rect;
	/** Emphasis dots under the characters. */
	public boolean stress;
	public Color color;
	public Color background;
	/** Fill pattern of the background. */
	public String pattern;
	/** bottom, center or top in the line. */
	public String verticalAlign;
	public int letterSpacing;
	public String href;
	public String tooltip;
	public String format;
	public String formatTemplate;
	public String language;

	public TextRun(Document2 doc) {
		super(doc);
	}

	public TextRun(Document2 doc, HashMap map) {
		super(doc, map);
	}

	/** A run with the style of run and the given text. */
	public TextRun(TextRun run, String text) {
		this(run.document, run.toMap());
		this.text = text;
	}

	protected void initDefaults() {
		super.initDefaults();
		type = "text";
		text = "";
		fontName = XFont.defaultFontName;
		fontSize = XFont.defaultFontSize;
		pattern = "";
		verticalAlign = "bottom";
		href = "";
		tooltip = "";
		format = "";
		formatTemplate = "";
		language = "";
	}

	public void load(HashMap map) {
		super.load(map);
		text = StringUtil.getString(map, "TEXT", text);
		fontName = StringUtil.getString(map, "fontName", fontName);
		fontSize = StringUtil.getInt(map, "fontSize", fontSize);
		if (map.containsKey("fontStyle")) {
			String style = "," + StringUtil.getString(map, "fontStyle") + ",";
			bold = style.indexOf(",bold,") >= 0;
			italic = style.indexOf(",italic,") >= 0;
			underline = 0;
			for (int i = 1; i < 10 && underline == 0; i++)
				if (style.indexOf(i == 1 ? ",underline," : ",underline" + i + ",") >= 0)
					underline = i;
			strike = style.indexOf(",throughline,") >= 0;
			aboveline = style.indexOf(",aboveline,") >= 0;
			shadow = style.indexOf(",shadow,") >= 0;
			outline = style.indexOf(",outline,") >= 0;
			blank = style.indexOf(",blank,") >= 0;
			circle = style.indexOf(",circle,") >= 0;
			rect = style.indexOf(",rect,") >= 0;
			stress = style.indexOf(",stress,") >= 0;
		}
		underlineColor = getColor(map, "underlineColor", underlineColor);
		color = getColor(map, "fontColor", color);
		background = getColor(map, "backColor", background);
		pattern = StringUtil.getString(map, "pattern", pattern);
		verticalAlign = StringUtil.getString(map, "valign", verticalAlign);
		letterSpacing = StringUtil.getInt(map, "letterSpacing", letterSpacing);
		href = StringUtil.getString(map, "href", href);
		tooltip = StringUtil.getString(map, "toolTip", tooltip);
		format = StringUtil.getString(map, "format", format);
		formatTemplate = StringUtil.getString(map, "formatTemplate", formatTemplate);
		language = StringUtil.getString(map, "language", language);
	}

	public HashMap toMap() {
		HashMap map = super.toMap();
		map.put("TEXT", text);
		map.put("fontName", fontName);
		map.put("fontSize", String.valueOf(fontSize));
		map.put("fontStyle", getFontStyle());
		map.put("underlineColor", format(underlineColor));
		map.put("fontColor", format(color));
		map.put("backColor", format(background));
		map.put("pattern", pattern);
		map.put("valign", verticalAlign);
		map.put("letterSpacing", String.valueOf(letterSpacing));
		map.put("href", href);
		map.put("toolTip", tooltip);
		map.put("format", format);
		map.put("formatTemplate", formatTemplate);
		map.put("language", language);
		return map;
	}

	/** The style flags as stored: "bold,italic,underline" ... */
	public String getFontStyle() {
		StringBuffer sb = new StringBuffer();
		String[] names = { "bold", "italic", "underline" + (underline > 1 ? String.valueOf(underline) : ""),
				"throughline", "aboveline", "shadow", "outline", "blank", "circle", "rect", "stress" };
		boolean[] on = { bold, italic, underline > 0, strike, aboveline, shadow, outline, blank, circle, rect,
				stress };
		for (int i = 0; i < names.length; i++) {
			if (on[i]) {
				if (sb.length() > 0)
					sb.append(',');
				sb.append(names[i]);
			}
		}
		return sb.toString();
	}

	protected ContentNode createCopy(Document2 doc) {
		return new TextRun(doc, toMap());
	}

	public Object clone() {
		return createCopy(document);
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public String toString() {
		return text;
	}
}
