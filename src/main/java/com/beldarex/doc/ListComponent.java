/*
 * A Shape2 view of a Placeholder, shown with the "table" icon; the Document2 constructor wraps a
 * fresh Placeholder of that document.
 */
package com.beldarex.doc;

/**
 * The view of a list element (Placeholder): its content repeats for each row of its data.
 */
public class ListComponent extends Shape2 {
	public ListComponent(Editor context, Placeholder model) {
		super(context, model);
	}

	public ListComponent(Editor context, Document2 doc) {
		this(context, new Placeholder(doc));
	}

	protected String getIconName() {
		return "table";
	}
}
