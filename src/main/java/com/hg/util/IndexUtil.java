/*
 * Lenient conversion of untyped values (numbers, text, null) into int, double, boolean, String and
 * Date, for values taken from attributes and maps. Every method accepts null and never throws on
 * bad text: it returns the default instead. StringUtil calls these for its typed map getters.
 */
package com.hg.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Number, boolean and date conversion of loosely typed values (attribute texts, map values).
 * A value that cannot be converted gives the default.
 */
public class IndexUtil {
	private IndexUtil() {
	}

	public static int toInt(Object value) {
		return toInt(value, 0);
	}

	/** Integer text, or decimal text cut to its integer part ("16.0" gives 16). */
	public static int toInt(Object value, int def) {
		// Number.intValue truncates and wraps, so a Double 16.9 gives 16.
		if (value instanceof Number)
			return ((Number) value).intValue();
		if (value == null)
			return def;
		String s = value.toString().trim();
		try {
			return Integer.parseInt(s);
		} catch (NumberFormatException e) {
			try {
				// The double fallback truncates toward zero: "16.7" gives 16 and "-2.5" gives -2.
				// Values too large for an int are clamped to Integer.MAX_VALUE or
				// Integer.MIN_VALUE by the cast.
				return (int) Double.parseDouble(s);
			} catch (NumberFormatException e2) {
				return def;
			}
		}
	}

	public static double toDouble(Object value) {
		return toDouble(value, 0);
	}

	public static double toDouble(Object value, double def) {
		if (value instanceof Number)
			return ((Number) value).doubleValue();
		if (value == null)
			return def;
		try {
			return Double.parseDouble(value.toString().trim());
		} catch (NumberFormatException e) {
			return def;
		}
	}

	/** "true" (any case) or "1" is true, anything else false. */
	public static boolean toBoolean(Object value) {
		if (value instanceof Boolean)
			return ((Boolean) value).booleanValue();
		String s = value == null ? "" : value.toString().trim();
		// "yes", "on" and "2" all give false. Only a Boolean, "true" in any case, or "1" gives
		// true.
		return s.equalsIgnoreCase("true") || s.equals("1");
	}

	/** null gives "". */
	public static String toStr(Object value) {
		return value == null ? "" : value.toString();
	}

	/** "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm" or "yyyy-MM-dd"; other text gives def. */
	public static Date toDate(String value, Date def) {
		if (value == null)
			return def;
		String s = value.trim();
		// A pattern is tried only when the text has exactly its length (19, 16 or 10 characters),
		// so "2020-1-5" matches none and gives def.
		String[] patterns = { DateUtil.DATE_TIME, "yyyy-MM-dd HH:mm", DateUtil.DATE };
		for (int i = 0; i < patterns.length; i++) {
			if (s.length() == patterns[i].length()) {
				try {
					SimpleDateFormat f = new SimpleDateFormat(patterns[i]);
					// Strict parsing rejects out-of-range fields such as month 13, where lenient
					// parsing would roll them over into the next year.
					f.setLenient(false);
					return f.parse(s);
				} catch (ParseException e) {
				}
			}
		}
		return def;
	}

	/** A coordinate as short text: 12.0 gives "12", 12.5 gives "12.5". */
	public static String format(float value) {
		String s = Float.toString(value);
		// Only a plain ".0" is cut off. Float.toString writes large and tiny values with an
		// exponent, such as "1.0E10", and those stay unchanged.
		return s.endsWith(".0") ? s.substring(0, s.length() - 2) : s;
	}
}
