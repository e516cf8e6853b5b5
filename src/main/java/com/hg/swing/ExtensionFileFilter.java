/*
 * Filters a file chooser's listing. Directories always pass, and a file passes when its name ends
 * in a dot plus one of the extensions, ignoring case. The description is either built from the
 * extensions or given by the caller.
 */
package com.hg.swing;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * Accepts directories and files with one of the extensions.
 */
public class ExtensionFileFilter extends FileFilter {

	private String[] extensions;
	private String description;

	public ExtensionFileFilter(String[] extensions) {
		this.extensions = extensions;
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < extensions.length; i++) {
			// For {"png", "jpg"} this builds "*.png, *.jpg".
			sb.append(i > 0 ? ", *." : "*.").append(extensions[i]);
		}
		description = sb.toString();
	}

	public ExtensionFileFilter(String extension, String description) {
		this(new String[] { extension });
		this.description = description;
	}

	public boolean accept(File f) {
		if (f.isDirectory()) {
			return true;
		}
		String name = f.getName().toLowerCase();
		for (int i = 0; i < extensions.length; i++) {
			// The dot is added here, so extensions are given without it; "x.PNG" matches "png"
			// because both sides are lowercased.
			if (name.endsWith("." + extensions[i].toLowerCase())) {
				return true;
			}
		}
		return false;
	}

	public String getDescription() {
		return description;
	}
}
