/*
 * Filters a file chooser by a list of extensions and builds the filter's description from the same
 * list.
 */
package com.hg.jpd;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * Accepts folders and files with one of the given extensions (without dot, any case).
 */
public class DocFileFilter extends FileFilter {

	private String[] extensions;

	public DocFileFilter(String[] extensions) {
		this.extensions = extensions;
	}

	public boolean accept(File file) {
		if (file.isDirectory()) {
			return true;
		}
		String name = file.getName().toLowerCase();
		for (int i = 0; i < extensions.length; i++) {
			// Both sides are lowercased, so JPD matches Report.jpd, and the leading dot stops
			// reportjpd from matching.
			if (name.endsWith("." + extensions[i].toLowerCase())) {
				return true;
			}
		}
		return false;
	}

	public String getDescription() {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < extensions.length; i++) {
			// Example: jpd and jar give *.jpd, *.jar.
			sb.append(i > 0 ? ", " : "").append("*.").append(extensions[i]);
		}
		return sb.toString();
	}

	public String[] getExtensions() {
		return extensions;
	}
}
