/*
 * An XMLWriter for one entry of an archive stream, such as a zip: close only flushes, so the
 * archive stream it writes to can take further entries.
 */
package com.hg.util;

import java.io.IOException;
import java.io.OutputStream;

import org.dom4j.io.XMLWriter;

/**
 * Writes an XML entry (UTF-8) into an archive: closing it only flushes, so the archive
 * stays open for its next entries.
 */
public class MetaXmlWriter extends XMLWriter {

	public MetaXmlWriter(OutputStream out) throws IOException {
		super(out);
	}

	public void close() throws IOException {
		// Flushing pushes the buffered XML into the stream without closing it.
		flush();
	}
}
