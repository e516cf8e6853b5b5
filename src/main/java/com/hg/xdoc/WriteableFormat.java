package com.hg.xdoc;

import java.io.OutputStream;

/**
 * A plug-in that saves documents in its format.
 */
public interface WriteableFormat extends NamableFormat {
	/** Writes the document, given as xdoc XML text, to out. */
	void write(OutputStream out, String xdoc) throws Exception;
}
