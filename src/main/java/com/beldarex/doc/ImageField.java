/*
 * A file chooser action for image run parameters, limited to files with common image extensions
 * and with the editor as its parent.
 */
package com.beldarex.doc;

import com.hg.swing.FileOpenAction;

import javax.swing.JFileChooser;

/**
 * Run parameter of type image: the path of an image file, picked with a preview.
 */
public class ImageField extends FileOpenAction {

	public ImageField(Editor editor) {
		super(JFileChooser.FILES_ONLY, true);
		parentComponent = editor;
		filters = new String[] { "png", "jpg", "jpeg", "gif", "bmp", "svg" };
	}

	protected String getActionName() {
		return "img";
	}
}
