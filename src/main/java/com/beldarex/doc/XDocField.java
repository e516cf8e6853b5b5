/*
 * A file-open action that chooses files only, filtered to xdoc, with the editor as the parent of
 * its chooser.
 */
package com.beldarex.doc;

import com.hg.swing.FileOpenAction;

import javax.swing.JFileChooser;

/**
 * Run parameter of type xdoc: a document, as the path of its file or its text.
 */
public class XDocField extends FileOpenAction {

	public XDocField(Editor editor) {
		super(JFileChooser.FILES_ONLY);
		parentComponent = editor;
		filters = new String[] { "xdoc" };
	}

	protected String getActionName() {
		return "xdoc";
	}
}
