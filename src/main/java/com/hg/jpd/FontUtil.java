/*
 * Caches fonts in one static map keyed by name, style and size, such as Dialog,1,12; synchronised
 * so concurrent callers share an instance.
 */
package com.hg.jpd;

import java.awt.Font;
import java.util.HashMap;

/**
 * Keeps one Font per name, style and size.
 */
public class FontUtil {

	private static HashMap fonts = new HashMap();

	public static synchronized Font getFont(String name, int style, int size) {
		String key = name + "," + style + "," + size;
		Font font = (Font) fonts.get(key);
		if (font == null) {
			font = new Font(name, style, size);
			fonts.put(key, font);
		}
		return font;
	}
}
