/*
 * A logger named "com.hg" that the non-GUI code sends its errors to at SEVERE level, so that
 * java.util.logging settings can route them.
 */
package com.hg.util;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Error log of the non-GUI code (java.util.logging, logger "com.hg").
 */
public class HgLogger {
	private static final Logger LOG = Logger.getLogger("com.hg");

	private HgLogger() {
	}

	public static void error(Throwable t) {
		// The message is the throwable's toString, and for a null t it is "null".
		LOG.log(Level.SEVERE, String.valueOf(t), t);
	}

	public static void error(String message, Throwable t) {
		LOG.log(Level.SEVERE, message, t);
	}
}
