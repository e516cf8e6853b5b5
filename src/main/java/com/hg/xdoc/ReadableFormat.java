package com.hg.xdoc;

import java.io.InputStream;

/**
 * A plug-in that opens files of its format.
 */
public interface ReadableFormat extends NamableFormat {
	/** Reads the file and gives the document as xdoc XML text. */
	String read(InputStream in) throws Exception;
}
