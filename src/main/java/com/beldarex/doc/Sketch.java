/*
 * A text element whose letters are turned into an outline and stretched to fill its box inside the
 * margin. load and toMap carry the text and font settings, and createCopy rebuilds a copy from
 * that map. paint fills the background, then fills the outline from toPath and optionally strokes
 * it, all turned about the box centre.
 */
package com.beldarex.doc;

import com.hg.util.StringUtil;

import java.awt.Color;
import java.util.HashMap;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;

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
		// This type value marks the node as static text.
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
		// A missing key keeps the current background, which starts as null and means no fill.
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

	/**
	 * The text's letters stretched over the box inside its margin, filled with fillColor (black
	 * without one) and outlined in the line colour, on the background; turned by rotate.
	 */
	public void paint(Graphics2D g) {
		Graphics2D g2 = (Graphics2D) g.create();
		// The rotation is about the centre of the box, in degrees.
		if (rotate != 0)
			g2.rotate(Math.toRadians(rotate), width / 2.0, height / 2.0);
		if (background != null) {
			g2.setColor(background);
			g2.fillRect(0, 0, width, height);
		}
		// With empty text, only the background is painted.
		if (text.length() > 0) {
			Shape shape = toPath();
			g2.setColor(fillColor != null ? fillColor : Color.black);
			g2.fill(shape);
			// The outline is stroked only when a line colour is set, using the node's line style.
			if (color != null) {
				applyStyle(g2);
				g2.draw(shape);
			}
		}
		g2.dispose();
	}

	/** The outline of the text's letters stretched over the box inside its margin. */
	public Shape toPath() {
		// While a document is being prepared, page fields in the text are filled in first.
		String text = DocPrep.current() != null ? DocPrep.pageText(DocPrep.current().document, this.text) : this.text;
		// The bold and italic flags and fontStyle are combined with OR, so either one turns a
		// style on.
		Font font = XFont.createFont(fontName, (bold || fontStyle.contains("bold") ? Font.BOLD : 0) | (italic || fontStyle.contains("italic") ? Font.ITALIC : 0), 100, text);
		Shape shape = ErrorPainter.textToShape(text, font);
		Rectangle2D b = shape.getBounds2D();
		AffineTransform at = AffineTransform.getTranslateInstance(margin, margin);
		// The glyphs are scaled to the inner box: 300 units wide in a 100-wide box with margin 5
		// gives 90 / 300 = 0.3; Math.max stops a division by zero for blank glyphs.
		at.scale((width - 2 * margin) / Math.max(1, b.getWidth()), (height - 2 * margin) / Math.max(1, b.getHeight()));
		// This moves the glyph bounds to the origin first, so they start at (margin, margin).
		at.translate(-b.getX(), -b.getY());
		return at.createTransformedShape(shape);
	}
}
