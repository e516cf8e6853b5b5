/*
 * Wraps a GraphicModel in a fast-editable view whose fast edit opens a text dialog on the model's
 * content and stores a changed result through setProperty.
 */
package com.beldarex.doc;

/**
 * The view of a graphic group element (GraphicModel): its content is the XML of its shapes, or a
 * picture of them. The fast edit edits that content.
 */
public class BarcodeShape extends Shape2 {
	public BarcodeShape(Editor context, GraphicModel model) {
		super(context, model);
		fastEditable = true;
	}

	public BarcodeShape(Editor context, Document2 doc) {
		this(context, new GraphicModel(doc));
	}

	protected String getIconName() {
		// No icon once the content is non-empty; an empty group shows the "gshape" icon.
		return ((GraphicModel) model).content.length() > 0 ? null : "gshape";
	}

	protected void onFastEdit() {
		String content = new TextEditDialog(context).editText(((GraphicModel) model).content);
		if (content != null) {
			setProperty("content", content);
			repaint();
		}
	}
}
