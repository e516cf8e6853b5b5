/*
 * Byte and text I/O helpers: a POST that sends a body and hands the open connection back, text
 * reading with charset detection by byte order mark, whole-stream reads and copies, and turning
 * paths into file URLs. None of them closes a stream it did not open itself.
 */
package com.hg.util;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

/**
 * Stream, reader and connection helpers.
 */
public class HttpUtil {

	/** Posts data to url (with baseUrl as the referrer when given); the caller reads the reply. */
	public static HttpURLConnection openConnection(String url, String baseUrl, byte[] data) throws IOException {
		// The request body is written and its stream closed before the connection is returned, so
		// the request has been sent when the caller asks for the response code or the input
		// stream.
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setRequestMethod("POST");
		conn.setDoOutput(true);
		if (baseUrl != null && baseUrl.length() > 0)
			conn.setRequestProperty("Referer", baseUrl);
		conn.setRequestProperty("Content-Type", "application/octet-stream");
		OutputStream out = conn.getOutputStream();
		out.write(data);
		out.close();
		return conn;
	}

	/** A reader over text whose charset is told by its byte order mark, UTF-8 without one. */
	public static Reader openReader(InputStream in) throws IOException {
		// mark and reset need support from the stream, so a stream without it is wrapped in a
		// buffered stream, and the reader is then built on the wrapper.
		if (!in.markSupported())
			in = new BufferedInputStream(in);
		// The read limit of 3 covers the at most three bytes that are peeked before reset.
		in.mark(3);
		int b0 = in.read(), b1 = in.read(), b2 = in.read();
		in.reset();
		String charset = "UTF-8";
		// The UTF-8 decoder of InputStreamReader keeps a BOM as the character U+FEFF, so its three
		// bytes are skipped here.
		if (b0 == 0xEF && b1 == 0xBB && b2 == 0xBF) {
			in.skip(3);
		} else if (b0 == 0xFE && b1 == 0xFF) {
			// For both byte orders the name "UTF-16" is used, because that decoder reads the BOM
			// itself to choose the order and drops it.
			charset = "UTF-16";
		} else if (b0 == 0xFF && b1 == 0xFE) {
			charset = "UTF-16";
		}
		return new InputStreamReader(in, charset);
	}

	/** All the text of the reader, which is left open. */
	public static String readAll(Reader reader) throws IOException {
		StringBuilder sb = new StringBuilder();
		char[] buf = new char[8192];
		int n;
		while ((n = reader.read(buf)) != -1)
			sb.append(buf, 0, n);
		return sb.toString();
	}

	/** All the bytes of the stream, which is left open. */
	public static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		copy(in, out);
		return out.toByteArray();
	}

	/** All the text of the stream, read as by openReader. */
	public static String readStream(InputStream in) throws IOException {
		return readAll(openReader(in));
	}

	/** Copies in to out; neither is closed. */
	public static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buf = new byte[8192];
		int n;
		while ((n = in.read(buf)) != -1)
			out.write(buf, 0, n);
	}

	/** A file path or a "file:" location as a file URL ("file:/..."). */
	public static String toFileUrl(String path) {
		if (path.startsWith("file:")) {
			path = path.substring("file:".length());
			while (path.startsWith("//"))
				path = path.substring(1);
			try {
				// '#' is escaped first so that URI does not take the rest as a fragment.
				// getSchemeSpecificPart then decodes escapes such as %20 into spaces.
				path = new URI("file:" + path.replace("#", "%23")).getSchemeSpecificPart();
			} catch (URISyntaxException e) {
				// not in escaped form; the path is taken as it stands
			}
		}
		// Going through File.toURI makes the path absolute against the working folder and escapes
		// it again in the form "file:/...".
		return new File(path).toURI().toString();
	}
}
