/*
 * Unpacks a zip stream into a fresh temporary folder. It writes each file entry and creates each
 * directory entry under that folder, skipping any entry whose canonical path would fall outside
 * it.
 */
package com.beldarex.doc;

import com.hg.util.HttpUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Unpacks a zip package (an OOXML file) into a new temporary folder.
 */
public class ZipUtil {

	/** The folder the entries were written to, ending with "/"; the caller deletes it. */
	public static String extract(InputStream in) throws IOException {
		File dir = Files.createTempDirectory("xdoczip").toFile();
		// The trailing separator makes the prefix test match only paths inside this folder.
		// Without it, a sibling such as "xdoczip12x" would also start with "xdoczip12".
		String root = dir.getCanonicalPath() + File.separator;
		ZipInputStream zip = new ZipInputStream(in);
		ZipEntry entry;
		while ((entry = zip.getNextEntry()) != null) {
			File file = new File(dir, entry.getName());
			// Names that resolve elsewhere, for example through "../", are skipped, not written.
			if (!file.getCanonicalPath().startsWith(root))
				continue;
			if (entry.isDirectory()) {
				file.mkdirs();
			} else {
				// Parent folders are made here because a file entry may come before, or without,
				// the entry for its directory.
				file.getParentFile().mkdirs();
				try (OutputStream out = new FileOutputStream(file)) {
					HttpUtil.copy(zip, out);
				}
			}
		}
		// The path is returned with forward slashes and a trailing "/", so callers can append
		// entry names directly.
		return dir.getPath().replace('\\', '/') + "/";
	}
}
