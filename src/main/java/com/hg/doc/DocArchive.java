/*
 * Opens a zip file by path when constructed and copies single entries out of it to a stream.
 */
package com.hg.doc;

import com.hg.util.HttpUtil;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * A zip file that documents opened from "./" paths are read from (HeadingUtil.archive).
 */
public class DocArchive {
	private ZipFile zip;

	public DocArchive(String path) throws IOException {
		zip = new ZipFile(path);
	}

	public boolean isOpen() {
		return zip != null;
	}

	/** Copies the entry at path to out. */
	public void extract(OutputStream out, String path) throws IOException {
		ZipEntry entry = zip.getEntry(path);
		// A missing entry is reported as FileNotFoundException carrying the entry path.
		if (entry == null)
			throw new FileNotFoundException(path);
		InputStream in = zip.getInputStream(entry);
		try {
			HttpUtil.copy(in, out);
		} finally {
			// Only the entry's stream is closed here. The output stream stays open for the caller,
			// who owns it.
			in.close();
		}
	}
}
