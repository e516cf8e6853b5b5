package com.beldarex.doc;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.font.FontRenderContext;

/**
 * Drawing helpers: error text inside an element, text at a baseline, text as an outline.
 */
public class ErrorPainter {

	/**
	 * Draws the message in red from the top-left corner, one line per line of the message.
	 */
	public static void paintError(Graphics2D g, String message) {
		Graphics2D g2 = (Graphics2D) g.create();
		g2.setColor(Color.RED);
		g2.setFont(XFont.createFont(XFont.defaultFontName, Font.PLAIN, 12));
		String[] lines = String.valueOf(message).split("\n");
		int lineHeight = g2.getFontMetrics().getHeight();
		for (int i = 0; i < lines.length; i++) {
			drawString(g2, lines[i], 2, lineHeight * (i + 1));
		}
		g2.dispose();
	}

	/**
	 * The error's message, or its class name when it has none.
	 */
	public static void paintError(Graphics2D g, Throwable error) {
		paintError(g, error.getMessage() != null ? error.getMessage() : error.toString());
	}

	/**
	 * Draws text with its baseline at y, anti-aliased.
	 */
	public static void drawString(Graphics2D g, String text, int x, int y) {
		Object hint = g.getRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING);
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
		return font.createGlyphVector(new FontRenderContext(null, true, true), text).getOutline();
	}
}
