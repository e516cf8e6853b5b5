/*
 * Looks up UI texts by key in a resource bundle and fills in one argument with MessageFormat. It
 * also tests whether the default locale is Chinese, so callers can pick sizes that fit the shorter
 * Chinese texts.
 */
package com.hg.util;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Message texts of the program, read from com/hg/util/messages.properties on the class path.
 * A key without a text gives the key itself.
 */
public class Messages {
	/**
	 * The bundle is loaded once, when the class is initialised, for the default locale at that
	 * time. If no bundle is found, the class fails to initialise.
	 */
	private static final ResourceBundle BUNDLE = ResourceBundle.getBundle("com.hg.util.messages");

	private Messages() {
	}

	public static String get(String key) {
		try {
			return BUNDLE.getString(key);
		} catch (MissingResourceException e) {
			return key;
		}
	}

	/** The text of key with {0} replaced by arg. */
	public static String format(String key, Object arg) {
		// MessageFormat treats single quotes in the text as quoting, so a literal apostrophe has
		// to be written twice in the properties file.
		return MessageFormat.format(get(key), arg);
	}

	/** True when the program runs in a Chinese locale. */
	public static boolean isChinese() {
		// Only the language is compared, so zh_CN, zh_TW and plain zh all count as Chinese.
		return Locale.getDefault().getLanguage().equals(Locale.CHINESE.getLanguage());
	}

	/** A size for Chinese texts or for the longer texts of other languages. */
	public static int scale(int chinese, int other) {
		return isChinese() ? chinese : other;
	}
}
