/*
 * A parameter button that opens the text prompt with the current value and stores the trimmed
 * result unless it is cancelled.
 */
package com.beldarex.doc;

import com.hg.swing.BaseAction;

/**
 * Run parameter of type xdata: the URL or file of XML data, or the data itself.
 */
public class XDataField extends BaseAction {

	private Editor editor;

	public XDataField(Editor editor) {
		this.editor = editor;
	}

	protected String getActionName() {
		return "xml";
	}

	protected void onButton() {
		TextInputDialog dialog = new TextInputDialog(editor);
		dialog.setLocationRelativeTo(this);
		String url = dialog.prompt(getValue());
		if (url != null)
			setValue(url);
	}
}
