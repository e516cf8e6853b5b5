package com.beldarex.doc;

import java.util.HashMap;

/**
 * A web element: the page at its attribute "url" shown in its box.
 */
public class Table2 extends PropertyMap {
	public Table2(Document2 doc) {
		super(doc);
	}

	public Table2(Document2 doc, HashMap map) {
		super(doc, map);
	}

	protected void initDefaults() {
		super.initDefaults();
		type = "http";
	}

	protected ContentNode createCopy(Document2 doc) {
		return new Table2(doc, toMap());
	}
}
