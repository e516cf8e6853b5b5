package com.beldarex.doc;

import java.util.HashMap;

/**
 * A condition element: its content is shown only when its condition holds.
 */
public class LabelBox extends PropertyMap {
	public LabelBox(Document2 doc) {
		super(doc);
	}

	public LabelBox(Document2 doc, HashMap map) {
		super(doc, map);
	}

	protected void initDefaults() {
		super.initDefaults();
		type = "if";
	}

	protected ContentNode createCopy(Document2 doc) {
		return new LabelBox(doc, toMap());
	}
}
