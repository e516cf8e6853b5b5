/*
 * Wraps JFileChooser so it opens at a previously used location and completes a typed name with the
 * active DocFileFilter's first extension.
 */
package com.hg.jpd;

import java.io.File;

import javax.swing.JFileChooser;

/**
 * File chooser that starts at a remembered path.
 */
public class DocFileChooser extends JFileChooser {

	/**
	 * A file path opens its folder; an empty path keeps the default folder.
	 */
	public void setPath(String path) {
		if (path != null && path.length() > 0) {
			File file = new File(path);
			setCurrentDirectory(file.isDirectory() ? file : file.getParentFile());
		}
	}

	/**
	 * The chosen file; a name typed without extension gets the first extension of the current
	 * filter when no such file exists.
	 */
	public File getChosenFile() {
		File file = getSelectedFile();
		if (file != null && !file.exists() && file.getName().indexOf('.') < 0 && getFileFilter() instanceof DocFileFilter) {
			// Example: typing report with a filter of jpd and jar gives report.jpd; a name with
			// any dot, or an existing file, is returned as chosen.
			file = new File(file.getPath() + "." + ((DocFileFilter) getFileFilter()).getExtensions()[0]);
		}
		return file;
	}
}
