/*
 * A PropertyMap whose type is set to "table" on top of the inherited defaults.
 */
package com.beldarex.doc;

import java.util.HashMap;

/**
 * A list element: its content is repeated for each row of its data.
 */
public class Placeholder extends PropertyMap {
	public Placeholder(Document2 doc) {
		super(doc);
	}

	public Placeholder(Document2 doc, HashMap map) {
		super(doc, map);
	}

	protected void initDefaults() {
		super.initDefaults();
		// Set after super.initDefaults so that it replaces any type the parent set.
		type = "table";
	}

	protected ContentNode createCopy(Document2 doc) {
		// Rebuilt from its own map, so the copy stays a Placeholder.
		return new Placeholder(doc, toMap());
	}
}
