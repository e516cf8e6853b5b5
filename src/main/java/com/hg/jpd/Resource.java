/*
 * Gives the viewer its texts and icons. Strings come from one properties file, read once on first
 * use and shared by all later calls. Icons are looked up next to this class.
 */
package com.hg.jpd;

import java.io.InputStream;
import java.net.URL;
import java.util.Properties;

import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * The viewer's strings (its jpd.* keys in the program's one messages file) and its own icons
 * (icons/NAME.png, next to this class).
 */
public class Resource {

	static final String MESSAGES = "com/hg/util/messages.properties";

	private static Properties strings;

	/**
	 * A key without a text is returned as it is.
	 */
	public static synchronized String getString(String key) {
		// The file is read only on the first call; synchronized keeps two first calls from loading
		// it twice. When the file is missing or fails to load, the set stays empty, so every key
		// comes back unchanged.
		if (strings == null) {
			strings = new Properties();
			try {
				InputStream in = Resource.class.getResourceAsStream("/" + MESSAGES);
				if (in != null) {
					strings.load(new java.io.InputStreamReader(in, "UTF-8"));
					in.close();
				}
			} catch (Exception e) {
			}
		}
		return strings.getProperty(key, key);
	}

	/**
	 * Null when the viewer has no icon of that name.
	 */
	public static Icon getIcon(String name) {
		// The relative path resolves against this class's package, com/hg/jpd.
		URL url = Resource.class.getResource("icons/" + name + ".png");
		return url == null ? null : new ImageIcon(url);
	}
}
