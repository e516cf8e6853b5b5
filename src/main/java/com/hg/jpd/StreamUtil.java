/*
 * Static stream-copy and Base64 helpers with no shared state.
 */
package com.hg.jpd;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Base64;

/**
 * The viewer's stream and Base64 helpers.
 */
public class StreamUtil {

	/**
	 * Copies until the end of input; neither stream is closed.
	 */
	public static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[8192];
		int n;
		// read returns -1 at the end of input, which stops the loop.
		while ((n = in.read(buffer)) > 0) {
			out.write(buffer, 0, n);
		}
	}

	/**
	 * Line breaks and other whitespace in the text are skipped.
	 */
	public static byte[] decodeBase64(String text) {
		// The MIME decoder ignores characters outside the Base64 alphabet, which is what lets
		// wrapped text decode.
		return Base64.getMimeDecoder().decode(text);
	}

	public static String encodeBase64(byte[] data) {
		// The basic encoder writes one unbroken line.
		return Base64.getEncoder().encodeToString(data);
	}
}
