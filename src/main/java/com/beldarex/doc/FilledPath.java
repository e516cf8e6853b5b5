/*
 * A Shape2 view of a RichTextBox. Its fast edit opens a TextEditDialog on the attribute named by
 * dataField, or on "content" when that is empty, and stores the result through setProperty.
 */
package com.beldarex.doc;

/**
 * The view of a rich text element (RichTextBox). The fast edit edits the text held in the
 * attribute its dataField names.
 */
public class FilledPath extends Shape2 {
	public FilledPath(Editor context, RichTextBox model) {
		super(context, model);
		fastEditable = true;
	}

	public FilledPath(Editor context, Document2 doc) {
		this(context, new RichTextBox(doc));
	}

	protected String getIconName() {
		return "html";
	}

	protected void onFastEdit() {
		String field = ((RichTextBox) model).dataField;
		if (field.length() == 0) {
			field = "content";
		}
		// A missing attribute is edited as empty text.
		Object text = model.getAttribute(field);
		String value = new TextEditDialog(context).editText(text == null ? "" : text.toString());
		// A null result means the dialog was cancelled, so nothing is changed.
		if (value != null) {
			setProperty(field, value);
			repaint();
		}
	}
}
