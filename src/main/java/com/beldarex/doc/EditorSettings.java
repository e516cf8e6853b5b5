/*
 * Reads a boolean preference under "editor." + key; an empty value gives def, any other value is
 * trimmed and parsed.
 */
package com.beldarex.doc;

import com.hg.util.SysMgr;

/**
 * Preferences of the designer's window, read from the settings under "editor." + key.
 */
public class EditorSettings {

	public static boolean getBoolean(String key, boolean def) {
		String value = SysMgr.getProperty("editor." + key, "");
		return value.length() == 0 ? def : Boolean.parseBoolean(value.trim());
	}
}
