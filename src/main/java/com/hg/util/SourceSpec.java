/*
 * Splits a "location[,params]" spec into its location and trailing parameters, then opens the
 * location for reading (through UrlResource) or for writing as a local file, and finds its type by
 * extension or by the media type of a data: URL.
 */
package com.hg.util;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;

/**
 * A source or target "location[,params]": the params after the last comma (an encoding, for
 * instance) are split off the location, except in a data: URL, whose comma is its own.
 */
public class SourceSpec {
	private String location;
	private String params = "";

	public SourceSpec(String spec) {
		// Only the last comma splits, and only at an index above 0. "out.csv,GBK" gives location
		// "out.csv" and params "GBK", while ",x" is left whole as the location.
		int comma = spec.lastIndexOf(',');
		if (comma > 0 && !spec.toLowerCase().startsWith("data:")) {
			location = spec.substring(0, comma);
			params = spec.substring(comma + 1);
		} else {
			location = spec;
		}
	}

	public InputStream openInput() throws IOException {
		return new UrlResource(location).getInputStream();
	}

	/** A file, given as a path or a file: URL. */
	public OutputStream openOutput() throws HgException {
		try {
			String path = location;
			if (path.toLowerCase().startsWith("file:"))
				path = new URI(path).getPath();
			return new FileOutputStream(path);
		} catch (Exception e) {
			// Any failure, whether a bad URI or a file that cannot be opened, is wrapped as the
			// cause of an HgException.
			throw new HgException(e);
		}
	}

	/** The lower-case extension of the location; for a data: URL the subtype of its media type. */
	public String getExtension() {
		if (location.toLowerCase().startsWith("data:")) {
			// The media type ends at the first ';' if one comes before the comma, else at the
			// comma. "data:image/png;base64,..." gives "image/png", and so the extension "png".
			int end = location.indexOf(';');
			if (end < 0 || end > location.indexOf(','))
				end = location.indexOf(',');
			// Math.max keeps the end from falling below 5 when neither ';' nor ',' is found.
			// "data:,x" gives an empty type and so an empty extension.
			String mime = location.substring(5, Math.max(end, 5));
			return mime.substring(mime.indexOf('/') + 1).toLowerCase();
		}
		return UrlResource.typeOf(location);
	}

	public String getParams() {
		return params;
	}
}
