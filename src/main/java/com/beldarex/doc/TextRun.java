/*
 * Holds the text and every style attribute of a run and turns them into drawing. load and toMap
 * convert the fields to and from a string map, and the copy constructor, createCopy and clone all
 * go through toMap. getTextFont builds the font, measureSpace sizes text with tabs expanded and
 * letter spacing added, and paint draws the layers in a fixed order, so later ones lie on top.
 * Measuring and drawing expand tabs the same way, so widths match what is painted.
 */
package com.beldarex.doc;

import com.hg.util.HexUtil;
import com.hg.util.StringUtil;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.font.LineMetrics;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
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
	/**
	 * Colour of the underline; when it is null the text colour is used.
	 */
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
	/**
	 * When it is null the text is painted black.
	 */
	public Color color;
	/**
	 * When it is null there is no background box; when it is set, it is also the colour of the
	 * shadow and the outline.
	 */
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
	/** A bookmark at the run: the target of a link "#anchor". */
	public String anchor;
	/** The data (a data URL) of the file the run stands for, which its link opens. */
	public String linkData;

	public TextRun(Document2 doc) {
		super(doc);
	}

	public TextRun(Document2 doc, HashMap map) {
		super(doc, map);
	}

	/** A run with the style of run and the given text. */
	public TextRun(TextRun run, String text) {
		// The style is copied through toMap and load, and then the text is replaced.
		this(run.document, run.toMap());
		this.text = text;
	}

	/**
	 * String attributes start empty rather than null.
	 */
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
		anchor = "";
		linkData = "";
	}

	public void load(HashMap map) {
		super.load(map);
		// Each key falls back to the current value, so a map holding only some keys changes only
		// those attributes.
		text = StringUtil.getString(map, "TEXT", text);
		fontName = StringUtil.getString(map, "fontName", fontName);
		fontSize = StringUtil.getInt(map, "fontSize", fontSize);
		// All style flags are reset together, and only when fontStyle is present; wrapping the
		// list in commas makes each flag match whole, so "underline2" is not taken for
		// "underline".
		if (map.containsKey("fontStyle")) {
			String style = "," + StringUtil.getString(map, "fontStyle") + ",";
			bold = style.indexOf(",bold,") >= 0;
			italic = style.indexOf(",italic,") >= 0;
			underline = 0;
			// The first match among underline, underline2 … underline10 wins; e.g.
			// "bold,underline3" gives underline 3.
			for (int i = 1; i <= 10 && underline == 0; i++)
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
		anchor = StringUtil.getString(map, "anchor", anchor);
		linkData = StringUtil.getString(map, "linkData", linkData);
	}

	public HashMap toMap() {
		HashMap map = super.toMap();
		map.put("TEXT", text);
		map.put("fontName", fontName);
		map.put("fontSize", String.valueOf(fontSize));
		// The flags are written as one comma list, the form load parses.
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
		map.put("anchor", anchor);
		map.put("linkData", linkData);
		return map;
	}

	/** The style flags as stored: "bold,italic,underline" ... */
	public String getFontStyle() {
		StringBuffer sb = new StringBuffer();
		// names and on are parallel arrays; the underline name carries its number only above 1,
		// the same form load reads.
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

	/** The font of the run: its name and size, bold and italic. */
	public Font getTextFont() {
		// Only bold and italic reach the font; the other flags are drawn by paint.
		return XFont.createFont(fontName, (bold ? Font.BOLD : 0) | (italic ? Font.ITALIC : 0), fontSize);
	}

	/** The bounds of s in font from its baseline (y above it is negative), letter spacing included. */
	public Rectangle2D measure(Font font, String s) {
		return measureSpace(font, s, false);
	}

	/**
	 * The room s takes in font: along the line, or down the column when vertical (a character
	 * under the other, each as high as the font).
	 */
	public Rectangle2D measureSpace(Font font, String s, boolean vertical) {
		// Tabs are expanded to spaces first, so their width is measured the same way drawPlain
		// draws them.
		if (s.indexOf('\t') >= 0)
			s = HexUtil.expandTabs(s, "\t", tabWidth(font));
		Rectangle2D r = font.getStringBounds(s, FontRenderHints.DEFAULT);
		if (vertical)
			r.setRect(0, 0, font.getSize2D(), s.length() * (font.getSize2D() + letterSpacing));
		else
			r.setRect(r.getX(), r.getY(), r.getWidth() + letterSpacing * s.length(), r.getHeight());
		return r;
	}

	/** Columns of one tab stop: two font sizes in spaces. */
	public static int tabWidth(Font font) {
		double space = font.getStringBounds(" ", FontRenderHints.DEFAULT).getWidth();
		// e.g. a 14-point font with 3.5-wide spaces gives round(28 / 3.5) = 8 columns; the inner
		// max keeps a zero-width space from dividing by zero.
		return Math.max(1, (int) Math.round(2 * font.getSize2D() / Math.max(1, space)));
	}

	/** Thickness of the run's underline and other lines. */
	public float getLineWidth() {
		// e.g. size 28 gives 2; any size up to 14 gives 1.
		return Math.max(1f, fontSize / 14f);
	}

	/** How far a shadow lies right and below the text. */
	public int getShadowOffset() {
		return Math.max(1, fontSize / 10);
	}

	/** Pen of the outline of blank (hollow) text. */
	public float getStrokeWidth() {
		return Math.max(1f, fontSize / 20f);
	}

	/** The underline's stroke (its style is the underline number) at the zoom. */
	public Stroke getStroke(double zoom) {
		// The underline number picks the stroke style, and the width scales with the zoom.
		return ErrorPainter.createStroke(underline, (float) (zoom * getLineWidth()));
	}

	/** The outline of s in font with its baseline starting at (x, y). */
	public Shape outlineShape(String s, Font font, int x, int y, boolean vertical) {
		if (vertical) {
			java.awt.geom.GeneralPath path = new java.awt.geom.GeneralPath();
			// Each character is outlined on its own and moved down by one cell, with its baseline
			// at the cell's bottom.
			float step = font.getSize2D() + letterSpacing;
			for (int i = 0; i < s.length(); i++)
				path.append(AffineTransform.getTranslateInstance(x, y + (i + 1) * step).createTransformedShape(
						ErrorPainter.textToShape(s.substring(i, i + 1), font)), false);
			return path;
		}
		return AffineTransform.getTranslateInstance(x, y).createTransformedShape(ErrorPainter.textToShape(s, font));
	}

	/** Draws txt in the current font and colour from the baseline point (dx, dy), letter spacing included. */
	public void drawPlain(Graphics2D g, String txt, int dx, int dy) {
		if (txt.indexOf('\t') >= 0)
			txt = HexUtil.expandTabs(txt, "\t", tabWidth(g.getFont()));
		// Without spacing the string is drawn in one call; with spacing each character is drawn
		// alone and moved on by its own width plus the spacing.
		if (letterSpacing == 0) {
			ErrorPainter.drawString(g, txt, dx, dy);
			return;
		}
		double x = dx;
		for (int i = 0; i < txt.length(); i++) {
			String c = txt.substring(i, i + 1);
			ErrorPainter.drawString(g, c, (int) Math.round(x), dy);
			// The position adds up as a double and is rounded per character, so rounding errors do
			// not pile up.
			x += g.getFont().getStringBounds(c, FontRenderHints.DEFAULT).getWidth() + letterSpacing;
		}
	}

	/**
	 * Paints s in the run's style: with its baseline from (x, y) along the line, or down the
	 * column whose top-left corner is (x, y) when vertical; background, shadow, outline or hollow
	 * (blank) letters, circles, boxes and dots around or under them, and the lines.
	 */
	protected void paint(Graphics2D g, String s, int x, int y, boolean vertical) {
		// Empty text draws nothing, not even the background.
		if (s.length() == 0)
			return;
		Font font = getTextFont();
		g.setFont(font);
		Rectangle2D r = measureSpace(font, s, vertical);
		Color fg = color != null ? color : Color.black;
		// The background box is left out when shadow or outline use the background colour
		// themselves.
		if (background != null && !shadow && !outline) {
			g.setColor(background);
			// Along the line the box starts above the baseline by the ascent (r.getY() is
			// negative); in a column, y is already the top.
			g.fill(new Rectangle2D.Double(x, vertical ? y : y + r.getY(), r.getWidth(), r.getHeight()));
		}
		// Vertical text gets only the background and plain characters; shadow, outline, marks and
		// lines apply only along the line.
		if (vertical) {
			g.setColor(fg);
			float step = font.getSize2D() + letterSpacing;
			LineMetrics lm = font.getLineMetrics(s, FontRenderHints.DEFAULT);
			for (int i = 0; i < s.length(); i++)
				ErrorPainter.drawString(g, s.substring(i, i + 1), x, (int) (y + (i + 1) * step - lm.getDescent()));
			return;
		}
		if (shadow) {
			// The shadow is drawn first, offset right and down, so the text lies over it.
			g.setColor(background != null ? background : Color.lightGray);
			drawPlain(g, s, x + getShadowOffset(), y + getShadowOffset());
		}
		if (outline || blank) {
			Shape shape = outlineShape(s, font, x, y, false);
			// outline strokes a halo one fifth of the size thick in the background colour (yellow
			// when there is none) under the text; blank alone strokes the letters in the text
			// colour, and skipping drawPlain below leaves them hollow.
			g.setColor(outline ? (background != null ? background : Color.yellow) : fg);
			g.setStroke(new BasicStroke(outline ? font.getSize2D() / 5 : getStrokeWidth(), BasicStroke.CAP_ROUND,
					BasicStroke.JOIN_ROUND));
			g.draw(shape);
		}
		g.setColor(fg);
		if (circle || rect || stress) {
			g.setStroke(new BasicStroke(getLineWidth()));
			double cx = x;
			// Circles, boxes and dots move on by each character's measured width; spaces get no
			// mark.
			for (int i = 0; i < s.length(); i++) {
				Rectangle2D b = measureSpace(font, s.substring(i, i + 1), false);
				if (s.charAt(i) != ' ') {
					if (circle)
						g.draw(new Ellipse2D.Double(cx, y + b.getY(), b.getWidth(), b.getHeight()));
					if (rect)
						g.draw(new Rectangle2D.Double(cx, y + b.getY(), b.getWidth(), b.getHeight()));
					if (stress) {
						// The dot is a fifth of the size, at least 2, centred under the character
						// and ending at the bottom of its bounds.
						double d = Math.max(2, fontSize / 5);
						g.fill(new Ellipse2D.Double(cx + (b.getWidth() - d) / 2, y + b.getHeight() + b.getY() - d, d, d));
					}
				}
				cx += b.getWidth();
			}
		}
		if (!blank)
			drawPlain(g, s, x, y);
		// The lines span the measured width, letter spacing and expanded tabs included.
		double x2 = x + r.getWidth();
		if (underline > 0) {
			g.setColor(underlineColor != null ? underlineColor : fg);
			g.setStroke(getStroke(1));
			// The underline lies twice the line width below the baseline, but no lower than one
			// line width above the bottom of the bounds.
			double uy = y + Math.min(getLineWidth() * 2, r.getHeight() + r.getY() - getLineWidth());
			g.draw(new Line2D.Double(x, uy, x2, uy));
			// The text colour is restored, so strike and overline are drawn in it.
			g.setColor(fg);
		}
		// The plain stroke replaces the underline's styled stroke.
		g.setStroke(new BasicStroke(getLineWidth()));
		// Strike-through crosses the middle of the bounds; the overline lies along their top.
		if (strike)
			g.draw(new Line2D.Double(x, y + r.getY() + r.getHeight() / 2, x2, y + r.getY() + r.getHeight() / 2));
		if (aboveline)
			g.draw(new Line2D.Double(x, y + r.getY(), x2, y + r.getY()));
	}

	public String toString() {
		return text;
	}
}
