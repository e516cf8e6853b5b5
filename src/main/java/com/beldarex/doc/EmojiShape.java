/*
 * Builds the outline of a single code point at size 100, choosing the font by trying the listed
 * emoji fonts in order and keeping Dialog when none of them can display it.
 */
package com.beldarex.doc;

import java.awt.Font;
import java.awt.Shape;

/**
 * The outline of one emoji (by code point), from the first emoji font installed that has it,
 * else from the logical font; 100 points high with its baseline at y = 0.
 */
public class EmojiShape {

	private static final String[] FONTS = { "Segoe UI Emoji", "Apple Color Emoji", "Noto Emoji", "Noto Color Emoji", "Symbola" };

	private final int codePoint;

	public EmojiShape(int codePoint) {
		this.codePoint = codePoint;
	}

	public Shape getShape() {
		// For a code point above U+FFFF, toChars gives a surrogate pair, so the text can be two
		// chars long.
		String text = new String(Character.toChars(codePoint));
		String name = Font.DIALOG;
		for (int i = 0; i < FONTS.length; i++) {
			// Each candidate font is created only to ask canDisplay, and the loop stops at the
			// first one that answers yes.
			if (XFont.createFont(FONTS[i], Font.PLAIN, 100).canDisplay(codePoint)) {
				name = FONTS[i];
				break;
			}
		}
		return ErrorPainter.textToShape(text, XFont.createFont(name, Font.PLAIN, 100, text));
	}
}
