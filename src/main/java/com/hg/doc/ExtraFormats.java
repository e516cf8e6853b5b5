/*
 * Reads two comma-separated extension lists from configuration once, when the class is loaded.
 */
package com.hg.doc;

import com.hg.util.SysMgr;

/**
 * File extensions added by configuration to the built-in lists of HeadingUtil: the settings
 * "doc.allExtensions" and "doc.openExtensions", comma separated.
 */
public class ExtraFormats {
	public static String[] allExtensions = split(SysMgr.getProperty("doc.allExtensions", ""));
	public static String[] openExtensions = split(SysMgr.getProperty("doc.openExtensions", ""));

	private static String[] split(String list) {
		// Blank or empty input gives an empty array. Otherwise spaces around commas are dropped: "
		// a , b,c " gives ["a", "b", "c"].
		return list.trim().length() == 0 ? new String[0] : list.trim().split("\\s*,\\s*");
	}
}
