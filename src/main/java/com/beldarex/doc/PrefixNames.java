/*
 * Holds the paragraph prefix marks the paragraph bar offers, in the order they are shown.
 */
package com.beldarex.doc;

/**
 * Paragraph prefixes (list marks) offered by the paragraph bar: first "" (none) and last "{t}"
 * (first line indent), which have their own buttons; "{1}" stands for the paragraph number.
 */
public class PrefixNames {

	/**
	 * Keep "" first and "{t}" last; the other marks go between them.
	 */
	public static final String[] names = { "", "\u25cf", "\u25cb", "\u25c6", "\u25c7", "\u25a0", "\u25a1", "\u2605",
			"\u2606", "\u221a", "\u203b", "\u25ce", "\u2192", "{1}.", "{1})", "({1})", "{1}\u3001", "\u7b2c{1}\u6761",
			"{1}", "-", "\u25b6", "\u2714", "\u00a7", "{t}" };
}
