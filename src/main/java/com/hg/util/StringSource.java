/*
 * Holds a string and hands it out as a character stream.
 */
package com.hg.util;

import java.io.Reader;
import java.io.StringReader;

/**
 * Text held in memory, read as a source.
 */
public class StringSource {
	private String text;

	public StringSource(String text) {
		this.text = text;
	}

	public Reader getReader() {
		// Each call returns a new reader positioned at the start of the text.
		return new StringReader(text);
	}
}
