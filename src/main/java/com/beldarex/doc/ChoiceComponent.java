/*
 * Designer view of a ChoiceItem element; the second constructor wraps a new ChoiceItem of the
 * given document.
 */
package com.beldarex.doc;

/**
 * The view of a switch element (ChoiceItem): one of its items is output by its value.
 */
public class ChoiceComponent extends Shape2 {
	public ChoiceComponent(Editor context, ChoiceItem model) {
		super(context, model);
	}

	public ChoiceComponent(Editor context, Document2 doc) {
		this(context, new ChoiceItem(doc));
	}

	protected String getIconName() {
		return "switch";
	}
}
