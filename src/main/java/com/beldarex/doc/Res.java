package com.beldarex.doc;

import java.io.FileNotFoundException;
import java.io.InputStream;

/**
 * Resources of the program on the class path, by path relative to this package, e.g.
 * "conf/error.xdoc".
 */
public class Res {
	public static InputStream getResStream(String path) throws FileNotFoundException {
		InputStream in = Res.class.getResourceAsStream(path);
		if (in == null)
			throw new FileNotFoundException(path);
		return in;
	}
}
