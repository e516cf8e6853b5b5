/*
 * Normalises line ends to LF and, on request, squeezes whitespace runs into single spaces.
 */
package com.hg.util;

/**
 * Whitespace normaliser for text taken from HTML.
 */
public class TextUtils {
	private TextUtils() {
	}

	/**
	 * Line ends become "\n". With collapse, every run of spaces, tabs and line ends becomes one
	 * space, as HTML shows text outside pre.
	 */
	public static String normalize(String text, boolean collapse) {
		// CRLF is replaced first, because after the lone-CR step it would become two LFs.
		String s = text.replace("\r\n", "\n").replace('\r', '\n');
		return collapse ? s.replaceAll("[ \t\n\f]+", " ") : s;
	}
}
