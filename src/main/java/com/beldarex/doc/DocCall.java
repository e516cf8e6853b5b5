package com.beldarex.doc;

import java.util.HashMap;

/**
 * A call element, such as a table of contents: its content is built when the document runs.
 */
public class DocCall extends PropertyMap {
	public DocCall(Document2 doc) {
		super(doc);
	}

	public DocCall(Document2 doc, HashMap map) {
		super(doc, map);
	}

	protected void initDefaults() {
		super.initDefaults();
		type = "call";
	}

	protected ContentNode createCopy(Document2 doc) {
		return new DocCall(doc, toMap());
	}
}
