package com.hg.xdoc;

/**
 * A document format plug-in, named in the "doc.xFormat" setting by its class name (it needs a
 * public no-argument constructor). It is one or more of ReadableFormat, WriteableFormat and
 * PaintableFormat, and takes over the built-in format of the same name.
 */
public interface NamableFormat {
	/** The format name, which is also the file extension; compared in lower case. */
	String getName();
}
