/*
 * Parses colour text into AWT Colors and writes it back, and derives related colours: inverse,
 * blend and a contrasting black or white. A named colour is looked up in COLOR_NAMES and then
 * parsed as hex text.
 */
package com.hg.util;

import java.awt.Color;
import java.util.HashMap;
import java.util.Map;

/**
 * Colours as text: "#rrggbb", "#rrggbbaa" (alpha last), "#rgb" and the CSS colour names.
 */
public class TextFormat {
	/** CSS colour name (lower case) to "#rrggbb". */
	public static final Map COLOR_NAMES = new HashMap();
	static {
		// The array holds name and hex digits in alternating entries, read two at a time by the
		// loop below.
		String[] names = { "black", "000000", "white", "ffffff", "red", "ff0000", "lime", "00ff00",
				"blue", "0000ff", "yellow", "ffff00", "cyan", "00ffff", "aqua", "00ffff",
				"magenta", "ff00ff", "fuchsia", "ff00ff", "gray", "808080", "grey", "808080",
				"silver", "c0c0c0", "maroon", "800000", "olive", "808000", "green", "008000",
				"purple", "800080", "teal", "008080", "navy", "000080", "orange", "ffa500",
				"pink", "ffc0cb", "brown", "a52a2a", "gold", "ffd700", "violet", "ee82ee",
				"indigo", "4b0082", "darkgray", "a9a9a9", "lightgray", "d3d3d3",
				"darkred", "8b0000", "darkgreen", "006400", "darkblue", "00008b",
				"lightblue", "add8e6", "lightgreen", "90ee90", "lightyellow", "ffffe0" };
		for (int i = 0; i < names.length; i += 2)
			COLOR_NAMES.put(names[i], "#" + names[i + 1]);
	}

	private TextFormat() {
	}

	/** Text that is no colour (also null or "") gives def. */
	public static Color toColor(String text, Color def) {
		if (text == null)
			return def;
		String s = text.trim().toLowerCase();
		// The text is lowered before the lookup, so "Red" and "RED" both find "red".
		if (COLOR_NAMES.containsKey(s))
			s = (String) COLOR_NAMES.get(s);
		if (!s.startsWith("#"))
			return def;
		s = s.substring(1);
		// Three digits are doubled one by one: "#f80" becomes "ff8800".
		if (s.length() == 3)
			s = new StringBuilder().append(s.charAt(0)).append(s.charAt(0)).append(s.charAt(1))
					.append(s.charAt(1)).append(s.charAt(2)).append(s.charAt(2)).toString();
		if (s.length() != 6 && s.length() != 8)
			return def;
		try {
			long v = Long.parseLong(s, 16);
			// Six digits give an opaque colour. Eight digits are read as rrggbbaa, so "ff000080"
			// is red with alpha 128. A long is used because eight hex digits can exceed the int
			// range.
			return s.length() == 6 ? new Color((int) v)
					: new Color((int) (v >> 24) & 0xff, (int) (v >> 16) & 0xff, (int) (v >> 8) & 0xff, (int) v & 0xff);
		} catch (NumberFormatException e) {
			return def;
		}
	}

	/** "#rrggbb", with the alpha as "aa" after it if withAlpha and the colour is not opaque; null gives "". */
	public static String toColorString(Color c, boolean withAlpha) {
		if (c == null)
			return "";
		// The mask drops the alpha byte that getRGB puts in the top 8 bits, leaving six digits.
		String s = String.format("#%06x", c.getRGB() & 0xffffff);
		// An opaque colour never gets the alpha suffix. Red at alpha 128 gives "#ff000080", which
		// toColor reads back as the same colour.
		return withAlpha && c.getAlpha() != 255 ? s + String.format("%02x", c.getAlpha()) : s;
	}

	/** The colour as stored in properties: toColorString keeping the alpha. */
	public static String format(Color c) {
		return toColorString(c, true);
	}

	/** The inverse colour (same alpha), to paint selected content. */
	public static Color adjust(Color c) {
		// Each channel is mirrored, so (10, 200, 255) becomes (245, 55, 0).
		return new Color(255 - c.getRed(), 255 - c.getGreen(), 255 - c.getBlue(), c.getAlpha());
	}

	/** The colour between c1 (ratio 0) and c2 (ratio 1). */
	public static Color blend(Color c1, Color c2, double ratio) {
		// The ratio is clamped to 0..1, so the channels always stay within 0..255.
		double r = Math.max(0, Math.min(1, ratio));
		// Each channel, alpha included, is interpolated and rounded. Halfway between black and
		// white, 127.5 rounds to 128.
		return new Color((int) Math.round(c1.getRed() + (c2.getRed() - c1.getRed()) * r),
				(int) Math.round(c1.getGreen() + (c2.getGreen() - c1.getGreen()) * r),
				(int) Math.round(c1.getBlue() + (c2.getBlue() - c1.getBlue()) * r),
				(int) Math.round(c1.getAlpha() + (c2.getAlpha() - c1.getAlpha()) * r));
	}

	/** Black for a light colour, white for a dark one (same alpha). */
	public static Color distinctColor(Color c) {
		// The weights add up to 256, so shifting right by 8 divides by 256 and gives a weighted
		// brightness from 0 to 255.
		int lum = (77 * c.getRed() + 151 * c.getGreen() + 28 * c.getBlue()) >> 8;
		// A brightness of 128 or more counts as light and gets black, so mid gray (128,128,128)
		// gets black and (127,127,127) gets white.
		int v = lum >= 128 ? 0 : 255;
		return new Color(v, v, v, c.getAlpha());
	}
}
