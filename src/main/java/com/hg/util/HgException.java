/*
 * The program's checked exception, which carries either its own message or a wrapped exception as
 * its cause, plus a helper that turns any Throwable's stack trace into text for logs or dialogs.
 */
package com.hg.util;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * The program's checked exception. Wrapping an exception keeps it as the cause and takes over its
 * message.
 */
public class HgException extends Exception {

	private static final long serialVersionUID = 1L;

	public HgException(String message) {
		super(message);
	}

	public HgException(Exception cause) {
		// An exception without a message, such as a bare NullPointerException, gives its toString
		// (its class name), so the message is never null.
		super(cause.getMessage() != null ? cause.getMessage() : cause.toString(), cause);
	}

	/**
	 * The stack trace of t as text, as printStackTrace writes it.
	 */
	public static String getStackTraceMsg(Throwable t) {
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		t.printStackTrace(pw);
		// The writer is flushed so that everything printStackTrace wrote has reached the
		// StringWriter before it is read.
		pw.flush();
		return sw.toString();
	}
}
