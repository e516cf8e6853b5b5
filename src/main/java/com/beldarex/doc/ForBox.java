package com.beldarex.doc;

import java.util.HashMap;

/**
 * A for loop element: its content is repeated for each value of the index "i".
 */
public class ForBox extends LoopElement {
	public ForBox(Document2 doc) {
		super(doc);
	}

	public ForBox(Document2 doc, HashMap map) {
		super(doc, map);
	}

	protected void initDefaults() {
		super.initDefaults();
		type = "for";
	}

	protected ContentNode createCopy(Document2 doc) {
		return new ForBox(doc, toMap());
	}
}
