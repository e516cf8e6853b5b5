/*
 * Turns a colour attribute text into a Color by trying, in order, hex, comma-separated components,
 * the word transparent and a public static field of Color looked up by reflection. Any exception
 * on the way, such as a bad number, an out-of-range component or an unknown name, gives back the
 * caller's default.
 */
package com.hg.jpd;

import java.awt.Color;

/**
 * Reads the colours of form item attributes: #rgb, #rrggbb, #rrggbbaa, "r,g,b[,a]", a name of
 * java.awt.Color (red, lightGray ...) or "transparent".
 */
public class ColorParser {

	/**
	 * Returns def for an empty or unreadable text.
	 */
	public static Color parse(String text, Color def) {
		if (text == null || (text = text.trim()).length() == 0) {
			return def;
		}
		try {
			if (text.startsWith("#")) {
				String hex = text.substring(1);
				// Short hex doubles each digit, so #f80 becomes ff8800 before parsing.
				if (hex.length() == 3) {
					hex = "" + hex.charAt(0) + hex.charAt(0) + hex.charAt(1) + hex.charAt(1) + hex.charAt(2) + hex.charAt(2);
				}
				int rgb = Integer.parseInt(hex.substring(0, 6), 16);
				// Digits past the sixth count as alpha only when there are exactly eight; fewer
				// than six make substring throw, which yields def.
				int alpha = hex.length() == 8 ? Integer.parseInt(hex.substring(6), 16) : 255;
				return new Color(rgb >> 16 & 0xff, rgb >> 8 & 0xff, rgb & 0xff, alpha);
			}
			if (text.indexOf(',') > 0) {
				String[] parts = text.split(",");
				int alpha = parts.length > 3 ? Integer.parseInt(parts[3].trim()) : 255;
				return new Color(Integer.parseInt(parts[0].trim()), Integer.parseInt(parts[1].trim()), Integer.parseInt(parts[2].trim()), alpha);
			}
			if (text.equalsIgnoreCase("transparent")) {
				return new Color(255, 255, 255, 0);
			}
			return (Color) Color.class.getField(text).get(null);
		} catch (Exception e) {
			return def;
		}
	}
}
