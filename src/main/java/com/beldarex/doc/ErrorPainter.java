/*
 * Static drawing helpers with no shared state apart from two public flags. paintError writes a
 * message in red in the element's corner, drawString draws anti-aliased text at a baseline, and
 * paint draws a label on a background box. textToShape returns text as an outline, createStroke
 * builds the dashed underline strokes, and the pattern overloads set or fill a colour or a tiled
 * pattern.
 */
package com.beldarex.doc;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.BasicStroke;
import java.awt.FontMetrics;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.font.FontRenderContext;

/**
 * Drawing helpers: error text inside an element, text at a baseline, text as an outline.
 */
public class ErrorPainter {

	/** Plain (not LCD) antialiased text in ImageLoader's render hints. */
	public static boolean plainTextAntialias = false;
	/** Text is drawn lower by (font size - 5) / 5 pixels. */
	public static boolean adjustBaseline = false;

	/**
	 * Dash patterns of the underline styles 2 to 10, in line widths (style 1 and any other is
	 * solid): dotted, short dash, dash, long dash, dash dot, dash dot dot, and three heavy
	 * (double width) lines: solid, dotted and dashed.
	 */
	private static final float[][] DASHES = { { 1, 2 }, { 2, 2 }, { 4, 2 }, { 8, 3 }, { 6, 2, 1, 2 },
			{ 6, 2, 1, 2, 1, 2 }, null, { 1, 2 }, { 4, 2 } };

	/**
	 * Draws the message in red from the top-left corner, one line per line of the message.
	 */
	public static void paintError(Graphics2D g, String message) {
		// Working on a copy keeps the red colour and font off the caller's graphics.
		Graphics2D g2 = (Graphics2D) g.create();
		g2.setColor(Color.RED);
		g2.setFont(XFont.createFont(XFont.defaultFontName, Font.PLAIN, 12));
		// valueOf turns a null message into the text "null" instead of failing.
		String[] lines = String.valueOf(message).split("\n");
		int lineHeight = g2.getFontMetrics().getHeight();
		for (int i = 0; i < lines.length; i++) {
			// The baseline of line i sits at lineHeight × (i + 1): with a height of 15 the lines
			// fall at 15, 30 and 45, each 2 pixels from the left.
			drawString(g2, lines[i], 2, lineHeight * (i + 1));
		}
		g2.dispose();
	}

	/**
	 * The error's message, or its class name when it has none.
	 */
	public static void paintError(Graphics2D g, Throwable error) {
		// A Throwable's toString with no message is just its class name.
		paintError(g, error.getMessage() != null ? error.getMessage() : error.toString());
	}

	/**
	 * Draws text with its baseline at y, anti-aliased.
	 */
	public static void drawString(Graphics2D g, String text, int x, int y) {
		Object hint = g.getRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING);
		// The previous hint is read first so it can be put back after the text is drawn.
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		g.drawString(text, x, y);
		if (hint != null) {
			g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, hint);
		}
	}

	/**
	 * The outline of text in font, with its baseline at y = 0.
	 */
	public static Shape textToShape(String text, Font font) {
		// The identity context, anti-aliased with fractional metrics, gives outlines in font units
		// that do not depend on a screen.
		return font.createGlyphVector(new FontRenderContext(null, true, true), text).getOutline();
	}

	/**
	 * The stroke of underline style 1 to 10 (see DASHES) at the given line width.
	 */
	public static Stroke createStroke(int style, float width) {
		// Style 1, and any number outside 2..10, gives a plain solid line.
		if (style < 2 || style > 10)
			return new BasicStroke(width);
		// Styles 8 to 10 are the heavy lines, drawn at twice the width.
		float w = style >= 8 ? width * 2 : width;
		// The table starts at style 2, e.g. style 3 at width 1.5 takes {2, 2} and scales it to {3,
		// 3}, while style 10 at width 1 becomes width 2 with {8, 4}.
		float[] dash = DASHES[style - 2];
		// Style 8 has no pattern, so it is a solid line at the doubled width.
		if (dash == null)
			return new BasicStroke(w);
		float[] scaled = new float[dash.length];
		for (int i = 0; i < dash.length; i++)
			scaled[i] = dash[i] * w;
		// Butt caps keep dashes exactly as long as the scaled pattern, because round or square
		// caps would lengthen them.
		return new BasicStroke(w, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10f, scaled, 0f);
	}

	/**
	 * Text with its baseline at (x, y) in the current colour, on a box of the background colour
	 * as high as the font and one pixel wider on each side (a label).
	 */
	public static void paint(Graphics2D g, String text, int x, int y, Color background) {
		FontMetrics fm = g.getFontMetrics();
		Color color = g.getColor();
		g.setColor(background);
		// The box spans from ascent above the baseline to descent below it, e.g. at baseline 20
		// with ascent 12 and descent 3, it runs from y 8 and is 15 high.
		g.fillRect(x - 1, y - fm.getAscent(), fm.stringWidth(text) + 2, fm.getAscent() + fm.getDescent());
		// The colour is put back so the text is drawn in the caller's colour and not the
		// background's.
		g.setColor(color);
		drawString(g, text, x, y);
	}

	/**
	 * Sets the paint of g to the colour, or for a non-empty pattern to the document's image of
	 * the pattern in that colour, repeated.
	 */
	public static void paintError(Graphics2D g, Document2 doc, Color color, String pattern) {
		if (pattern != null && pattern.length() > 0) {
			java.awt.image.BufferedImage img = com.hg.doc.ImageLoader.resolveStyledImage(doc, pattern, color, null);
			// When the pattern cannot be resolved to an image, the plain colour is used instead.
			if (img != null) {
				g.setPaint(new com.hg.doc.PatternPaint(pattern).toPaint(img, 0, 0));
				return;
			}
		}
		// A null colour leaves g's current paint in place.
		if (color != null)
			g.setColor(color);
	}

	/** Fills shape with the paint of paintError(g, doc, color, pattern). */
	public static void paintError(Graphics2D g, Document2 doc, Shape shape, Color color, String pattern) {
		paintError(g, doc, color, pattern);
		g.fill(shape);
	}
}
