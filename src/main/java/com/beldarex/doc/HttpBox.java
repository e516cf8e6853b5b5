/*
 * The model of a web element: a property map typed "http", whose copy is rebuilt from its
 * attribute map in the target document.
 */
package com.beldarex.doc;

import java.util.HashMap;

/**
 * A web element: the page at its attribute "url" shown in its box.
 */
public class HttpBox extends PropertyMap {
	public HttpBox(Document2 doc) {
		super(doc);
	}

	public HttpBox(Document2 doc, HashMap map) {
		super(doc, map);
	}

	protected void initDefaults() {
		super.initDefaults();
		type = "http";
	}

	protected ContentNode createCopy(Document2 doc) {
		return new HttpBox(doc, toMap());
	}
}
