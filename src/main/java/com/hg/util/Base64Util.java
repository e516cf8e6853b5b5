/*
 * Static helpers for paths, streams, folders and data URL heads; each works on its arguments
 * alone.
 */
package com.hg.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;

/**
 * File and path helpers.
 */
public class Base64Util {

	/** The file name of a path or URL, for display. */
	public static String encode(String path) {
		// Cuts after the last slash of either kind: "a/b\\c.png" gives "c.png", and a path with no
		// slash comes back whole.
		return path.substring(Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\')) + 1);
	}

	/** Writes the stream to the file and closes both. */
	public static void saveStream(InputStream in, String path) throws IOException {
		// Both streams are closed by try-with-resources, even when copying fails.
		try (InputStream src = in; OutputStream out = new FileOutputStream(path)) {
			HttpUtil.copy(src, out);
		}
	}

	/** Deletes the folder with all it holds. */
	public static void deleteDirectory(String path) {
		delete(new File(path));
	}

	private static void delete(File file) {
		File[] children = file.listFiles();
		// listFiles gives null for a plain file, which ends the recursion; children are deleted
		// first because a folder must be empty to be deleted.
		if (children != null) {
			for (int i = 0; i < children.length; i++)
				delete(children[i]);
		}
		file.delete();
	}

	/** The type of a data URL head: "data:image/png" gives "png". */
	public static String extractType(String head) {
		int i = head.lastIndexOf('/');
		// With no slash, the part after the colon is used: "data:text" gives "text". With neither,
		// the whole head comes back.
		if (i < 0)
			i = head.indexOf(':');
		return head.substring(i + 1);
	}

	/** An absolute URL (a scheme of two or more letters) or an existing file. */
	public static boolean isValid(String url) {
		try {
			String scheme = new URI(url).getScheme();
			// One letter is not taken as a scheme, so "C:/x" falls through to the file test.
			if (scheme != null && scheme.length() > 1)
				return true;
		} catch (URISyntaxException e) {
		}
		// Also reached when the text is not a valid URI.
		return new File(url).exists();
	}
}
