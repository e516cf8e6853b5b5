/*
 * Holds an embedded file's bytes and the extension of its part, both set in the constructor and
 * only read afterwards; getData returns the array itself.
 */
package com.beldarex.doc;

/**
 * A file embedded in a Word package (an OLE package part): its bytes and the extension its part
 * is named with.
 */
public class EmbeddedPackage {
	private String extension;
	private byte[] data;

	public EmbeddedPackage(String extension, byte[] data) {
		this.extension = extension;
		this.data = data;
	}

	public String getExtension() {
		return extension;
	}

	public byte[] getData() {
		return data;
	}
}
