/*
 * Keeps the program's home folder and its settings in static fields that init fills. The getters
 * call init on first use when it has not run. getProperty looks in the settings file first and
 * then in the Java system properties, and getRealPath expands "${HOME}" in paths with the home
 * folder.
 */
package com.hg.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

/**
 * Program settings and home folder. The home folder is the system property "doc.home", else the
 * working folder; settings are read from "settings.properties" in it when that file exists.
 */
public class SysMgr {
	/**
	 * Both fields stay null until init runs, and the getters check them for that.
	 */
	private static Properties settings;
	private static String home;

	public static synchronized void init() {
		String dir = System.getProperty("doc.home", System.getProperty("user.dir"));
		// Backslashes become '/', so "C:\\doc" gives the home "C:/doc/" and file names can be
		// appended with '/'.
		dir = dir.replace('\\', '/');
		home = dir.endsWith("/") ? dir : dir + "/";
		Properties props = new Properties();
		File file = new File(home + "settings.properties");
		// If the file is missing, the settings are empty. If loading fails, the error is logged
		// and whatever was read before the failure is kept.
		if (file.isFile()) {
			try (InputStream in = new FileInputStream(file)) {
				props.load(in);
			} catch (Exception e) {
				HgLogger.error(e);
			}
		}
		// settings is assigned only after loading, so a getter never sees a half-built Properties
		// object through this field.
		settings = props;
	}

	/** The home folder, ending with "/". */
	static String getHome() {
		if (home == null)
			init();
		return home;
	}

	/** A setting, else the Java system property of that name, else "". */
	public static String getProperty(String key) {
		return getProperty(key, "");
	}

	public static String getProperty(String key, String defaultValue) {
		if (settings == null)
			init();
		// A setting in the file overrides a system property with the same name.
		String value = settings.getProperty(key);
		if (value == null)
			value = System.getProperty(key);
		return value == null ? defaultValue : value;
	}

	/** Puts the home folder in place of "${HOME}". */
	public static String getRealPath(String path) {
		return path.replace("${HOME}", getHome());
	}
}
