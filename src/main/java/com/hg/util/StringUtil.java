/*
 * Reads map values as typed results with defaults, for options and attributes held in plain maps.
 * Number and boolean conversion is delegated to IndexUtil, and matchKey finds a key without regard
 * to case.
 */
package com.hg.util;

import java.util.Iterator;
import java.util.Map;

/**
 * Typed getters of map values (attributes, options, parameters) with a default for a missing key.
 */
public class StringUtil {
	private StringUtil() {
	}

	/** The value as text; a missing key gives "". */
	public static String getString(Map map, String key) {
		return getString(map, key, "");
	}

	public static String getString(Map map, String key, String def) {
		Object value = map.get(key);
		// A value that is present is turned into text with toString whatever its type, so the
		// Integer 5 gives "5".
		return value == null ? def : value.toString();
	}

	/** A missing key or a value that is not a number gives def. */
	public static int getInt(Map map, String key, int def) {
		return IndexUtil.toInt(map.get(key), def);
	}

	public static double getDouble(Map map, String key, double def) {
		return IndexUtil.toDouble(map.get(key), def);
	}

	/** A missing or empty value gives def; otherwise "true" or "1" is true. */
	public static boolean getBoolean(Map map, String key, boolean def) {
		Object value = map.get(key);
		// An empty or blank value gives def here, whereas IndexUtil.toBoolean would make it false.
		if (value == null || value.toString().trim().length() == 0)
			return def;
		return IndexUtil.toBoolean(value);
	}

	/** The map's own spelling of key, matched without regard to case; key itself if none. */
	public static String matchKey(Map map, String key) {
		// An exact match is returned without looking at the other keys.
		if (map.containsKey(key))
			return key;
		// If several keys differ only in case, the first one in the map's iteration order wins.
		for (Iterator it = map.keySet().iterator(); it.hasNext();) {
			Object k = it.next();
			if (k instanceof String && ((String) k).equalsIgnoreCase(key))
				return (String) k;
		}
		return key;
	}
}
