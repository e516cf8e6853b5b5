/*
 * String helpers shared by the rest of the program, each a static method with no state. One group
 * rewrites text: literal replace, HTML escaping, tab expansion, trimming and option lists turned
 * into dictionary lines. Another converts between forms: hex, URL form coding and Base64. A third
 * makes random keys and ids and tests text (numbers, plain names). The last writes and reads CSV,
 * and quote and parseTable follow the same quoting rule, so a table written cell by cell with
 * quote reads back unchanged.
 */
package com.hg.util;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HexFormat;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

/**
 * String helpers: replace, escape and quote, hex, URL and Base64 coding, random ids, CSV tables.
 */
public class HexUtil {
	private HexUtil() {
	}

	/** Replaces every literal occurrence of from; null stays null. */
	public static String replace(String s, String from, String to) {
		return s == null ? null : s.replace(from, to);
	}

	/** Replaces from[i] by to[i], one pair after the other. */
	public static String replace(String s, String[] from, String[] to) {
		// The pairs are applied in order, so a later pair also sees the text that earlier pairs
		// wrote. With from {"a","b"} and to {"b","c"}, "a" becomes "b" and then "c". The array to
		// must be at least as long as from.
		for (int i = 0; i < from.length; i++)
			s = replace(s, from[i], to[i]);
		return s;
	}

	/** Escapes &amp;, &lt;, &gt; and &quot;; null gives "". */
	public static String escapeHtml(String s) {
		if (s == null)
			return "";
		// "&" is replaced first; otherwise the "&" of the entities added for "<", ">" and '"'
		// would be escaped again into "&amp;lt;".
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	/** Lower-case hex of the bytes. */
	public static String encode(byte[] bytes) {
		return HexFormat.of().formatHex(bytes);
	}

	/** Hex of the UTF-8 bytes of s. */
	public static String encode(String s) {
		return encode(s.getBytes(StandardCharsets.UTF_8));
	}

	/** The bytes of a hex text. */
	public static byte[] decode(String hex) {
		// Whitespace around the hex is dropped before parsing, so text read with a trailing line
		// break still decodes.
		return HexFormat.of().parseHex(hex.trim());
	}

	/** URL (form) encoding in UTF-8. */
	public static String encodeText(String s) {
		return URLEncoder.encode(s, StandardCharsets.UTF_8);
	}

	/** URL (form) decoding in UTF-8, the reverse of encodeText. */
	public static String decodeText(String s) {
		return URLDecoder.decode(s, StandardCharsets.UTF_8);
	}

	public static String encodeBase64(byte[] bytes) {
		return Base64.getEncoder().encodeToString(bytes);
	}

	/** Line breaks in the text are skipped. */
	public static byte[] decodeBase64(String s) {
		// The MIME decoder also ignores other characters outside the Base64 alphabet, not only
		// line breaks.
		return Base64.getMimeDecoder().decode(s);
	}

	/** A new random key of 32 hex digits. */
	public static String randomKey() {
		// The UUID text has 36 characters, 4 of them hyphens, which leaves 32 hex digits.
		return UUID.randomUUID().toString().replace("-", "");
	}

	/** A new random positive number, for ids that are numbers. */
	public static int randomInt() {
		// The upper bound is exclusive, so the result lies between 1 and Integer.MAX_VALUE - 1.
		return ThreadLocalRandom.current().nextInt(1, Integer.MAX_VALUE);
	}

	/** A decimal number such as "12", "-3.5" or ".5" (spaces around allowed). */
	public static boolean isNumber(String s) {
		// "5." and "+.5" match, while ".", "1e3" and "1,5" do not. A string that matches always
		// parses with Double.parseDouble.
		return s != null && s.trim().matches("[-+]?(\\d+(\\.\\d*)?|\\.\\d+)");
	}

	public static boolean equalsNumber(double num, String s) {
		// The test is exact double equality, so "0.10" equals 0.1, but a value that is computed
		// may differ in its last bits.
		return isNumber(s) && Double.parseDouble(s.trim()) == num;
	}

	public static boolean equalsText(String a, String b) {
		// A null a is never equal, even to a null b.
		return a != null && a.equals(b);
	}

	/** Only letters, digits, '_' and '-', so usable as is in a file name. */
	public static boolean isPlainName(String s) {
		// The empty string matches. A null s throws NullPointerException.
		return s.matches("[A-Za-z0-9_\\-]*");
	}

	public static String join(Object[] items) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < items.length; i++) {
			if (i > 0)
				sb.append(',');
			// Items are written through String.valueOf without quoting, so a null item becomes
			// "null" and a comma inside an item cannot be told apart from a separator.
			sb.append(items[i]);
		}
		return sb.toString();
	}

	/** count copies of s; none for count 0 or less. */
	public static String repeat(String s, int count) {
		return count > 0 ? s.repeat(count) : "";
	}

	/** Removes the whitespace at the start. */
	public static String trimLeading(String s) {
		int i = 0;
		while (i < s.length() && Character.isWhitespace(s.charAt(i)))
			i++;
		return s.substring(i);
	}

	/** Removes the whitespace at the end. */
	public static String trimTrailing(String s) {
		int i = s.length();
		while (i > 0 && Character.isWhitespace(s.charAt(i - 1)))
			i--;
		return s.substring(0, i);
	}

	/** Each tab becomes the spaces up to the next column that is a multiple of width. */
	public static String expandTabs(String s, String tab, int width) {
		// A width of 0 or less is treated as 1, so each tab becomes exactly one space.
		int w = Math.max(1, width);
		StringBuilder sb = new StringBuilder();
		int col = 0;
		for (int i = 0; i < s.length();) {
			if (s.startsWith(tab, i)) {
				// The do-while always writes at least one space. With width 4, a tab at column 0
				// gives 4 spaces, at column 5 it gives 3 spaces, and at column 8 it gives 4 spaces
				// again.
				do {
					sb.append(' ');
					col++;
				} while (col % w != 0);
				i += tab.length();
			} else {
				char c = s.charAt(i++);
				sb.append(c);
				// A line break restarts the column count, so tab stops are measured from the start
				// of each line.
				col = c == '\n' ? 0 : col + 1;
			}
		}
		return sb.toString();
	}

	/** The format a text run gets when value is chosen: value replaces format; null keeps it. */
	public static String applyFormat(String format, String value) {
		return value == null ? format : value;
	}

	/**
	 * Option text such as "1=Yes,2=No" as dictionary lines "1=Yes\n2=No"; an item without kvSep
	 * maps to itself ("a" gives "a=a").
	 */
	public static String splitToMap(String s, String itemSep, String kvSep) {
		if (s == null || s.length() == 0)
			return "";
		// The separator is quoted, so it is matched literally and not as a regex. String.split
		// drops trailing empty items, so "a,b," gives two items.
		String[] items = s.split(java.util.regex.Pattern.quote(itemSep));
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < items.length; i++) {
			if (i > 0)
				sb.append('\n');
			sb.append(items[i]);
			// The item "1=Yes" stays as it is, while "a" becomes "a=a". An empty item between two
			// separators becomes just kvSep.
			if (items[i].indexOf(kvSep) < 0)
				sb.append(kvSep).append(items[i]);
		}
		return sb.toString();
	}

	/** A CSV cell: quoted, with inner quotes doubled, when it holds a comma, quote or line end; null gives "". */
	public static String quote(String s) {
		if (s == null)
			return "";
		// A cell without a comma, quote, CR or LF is written bare. "a,b" becomes "\"a,b\"", and
		// 'say "hi"' becomes "\"say \"\"hi\"\"\"".
		if (s.indexOf(',') < 0 && s.indexOf('"') < 0 && s.indexOf('\n') < 0 && s.indexOf('\r') < 0)
			return s;
		return "\"" + s.replace("\"", "\"\"") + "\"";
	}

	/** CSV text (as quote writes its cells) as a list of rows, each a list of cell texts. */
	public static List parseTable(String text) {
		List rows = new ArrayList();
		List row = new ArrayList();
		StringBuilder cell = new StringBuilder();
		boolean quoted = false;
		int n = text.length();
		for (int i = 0; i < n; i++) {
			char c = text.charAt(i);
			// Inside quotes every character belongs to the cell, commas and line breaks included.
			// A doubled quote adds one quote, and a single quote ends the quoted part.
			if (quoted) {
				if (c != '"')
					cell.append(c);
				else if (i + 1 < n && text.charAt(i + 1) == '"')
					cell.append(text.charAt(++i));
				else
					quoted = false;
			} else if (c == '"') {
				// A quote also switches to quoted mode in the middle of an unquoted cell. The
				// quote itself is never added to the cell.
				quoted = true;
			} else if (c == ',') {
				row.add(cell.toString());
				cell.setLength(0);
			} else if (c == '\n' || c == '\r') {
				// CR LF counts as one row end, so Windows line ends do not produce empty rows.
				if (c == '\r' && i + 1 < n && text.charAt(i + 1) == '\n')
					i++;
				row.add(cell.toString());
				cell.setLength(0);
				rows.add(row);
				row = new ArrayList();
			} else {
				cell.append(c);
			}
		}
		// A last row without a line end after it is still added. Text that ends with a line end
		// adds no empty row, and empty text gives an empty list.
		if (cell.length() > 0 || row.size() > 0) {
			row.add(cell.toString());
			rows.add(row);
		}
		return rows;
	}
}
