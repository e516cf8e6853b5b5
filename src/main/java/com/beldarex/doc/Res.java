/*
 * Opens a program resource from the class path, failing with FileNotFoundException instead of
 * returning null.
 */
package com.beldarex.doc;

import java.io.FileNotFoundException;
import java.io.InputStream;

/**
 * Resources of the program on the class path, named relative to com/hg/doc (where the conf
 * folder is, as class://com.hg.doc.XDoc/conf/ names it), e.g. "conf/error.xdoc".
 */
public class Res {
	public static InputStream getResStream(String path) throws FileNotFoundException {
		// The leading slash makes the path absolute, so it does not depend on this class's
		// package.
		InputStream in = Res.class.getResourceAsStream("/com/hg/doc/" + path);
		if (in == null)
			throw new FileNotFoundException(path);
		return in;
	}
}
