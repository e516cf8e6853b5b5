/*
 * Holds only the chunk's file name, fixed when the object is made and read through getName.
 */
package com.hg.util;

/**
 * A part embedded in a DOCX package as an alternative-format chunk, known by its file name.
 */
public class ChunkFile {
	private String name;

	public ChunkFile(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
