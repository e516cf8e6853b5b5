/*
 * A button action whose value is a path picked through the editor's chooser.
 */
package com.beldarex.doc;

import com.hg.swing.BaseAction;

/**
 * Run parameter of type shape: a path, picked with the editor's path chooser.
 */
public class ShapeField extends BaseAction {

	private Editor editor;

	public ShapeField(Editor editor) {
		this.editor = editor;
	}

	protected String getActionName() {
		return "path";
	}

	protected void onButton() {
		// A null result means the chooser was cancelled, and the value then stays as it was.
		String path = editor.choosePath(getValue());
		if (path != null)
			setValue(path);
	}
}
