/*
 * Replaces a literal string from left to right; the scan resumes after each replacement, so text
 * taken from value is never matched again.
 */
package com.beldarex.doc;

/**
 * Replacing text in attribute values, as find and replace does in the text.
 */
public class TextReplacer {
	/** text with find replaced by value: count occurrences, all of them when count <= 0. A null text stays null. */
	public static String replace(String text, String find, String value, int count) {
		if (text == null || find.length() == 0) {
			return text;
		}
		StringBuffer sb = new StringBuffer();
		int from = 0, pos, n = 0;
		// e.g. text "a-b-c", find "-", value "+" and count 1 give "a+b-c".
		while ((pos = text.indexOf(find, from)) >= 0 && (count <= 0 || n < count)) {
			sb.append(text, from, pos).append(value);
			from = pos + find.length();
			n++;
		}
		return sb.append(text.substring(from)).toString();
	}
}
