/*
 * Static font helpers. createFont builds a font from a name and a style, using the default name
 * when the name is empty; the form that takes text falls back to the Dialog font when the chosen
 * font cannot show all of it. NAMES pairs each document font name with another name, so toWinName
 * and toInnerName map either way, and names with no match pass through unchanged.
 */
package com.beldarex.doc;

import java.awt.Font;

/**
 * Fonts by name: the document's font names (the Chinese face names) and their Windows names.
 */
public class XFont {

	public static String defaultFontName = "\u5b8b\u4f53";
	public static String titleFontName = "\u9ed1\u4f53";
	public static int defaultFontSize = 14;

	/** Document name, Windows name: 宋体, 黑体, 楷体, 仿宋, 微软雅黑, 隶书, 幼圆, 新宋体. */
	private static final String[] NAMES = { "\u5b8b\u4f53", "SimSun", "\u9ed1\u4f53", "SimHei", "\u6977\u4f53", "KaiTi",
			"\u4eff\u5b8b", "FangSong", "\u5fae\u8f6f\u96c5\u9ed1", "Microsoft YaHei", "\u96b6\u4e66", "LiSu",
			"\u5e7c\u5706", "YouYuan", "\u65b0\u5b8b\u4f53", "NSimSun" };

	/** A font of the name, the default font's when the name is empty. */
	public static Font createFont(String name, int style, float size) {
		// The font is made at size 1 and then derived, so fractional sizes are kept.
		return new Font(name.length() > 0 ? name : defaultFontName, style, 1).deriveFont(size);
	}

	/**
	 * As createFont, but a font that cannot show all of text gives way to the logical "Dialog"
	 * font, which falls back per character.
	 */
	public static Font createFont(String name, int style, float size, String text) {
		Font font = createFont(name, style, size);
		// canDisplayUpTo gives -1 when every character can be shown, else the index of the first
		// one that cannot.
		if (font.canDisplayUpTo(text) >= 0) {
			font = createFont(Font.DIALOG, style, size);
		}
		return font;
	}

	/** The Windows name of a document font name; other names stay. */
	public static String toWinName(String name) {
		for (int i = 0; i < NAMES.length; i += 2) {
			if (NAMES[i].equals(name)) {
				return NAMES[i + 1];
			}
		}
		return name;
	}

	/** The document name of a Windows font name (any case); other names stay. */
	public static String toInnerName(String name) {
		for (int i = 1; i < NAMES.length; i += 2) {
			if (NAMES[i].equalsIgnoreCase(name)) {
				return NAMES[i - 1];
			}
		}
		return name;
	}
}
