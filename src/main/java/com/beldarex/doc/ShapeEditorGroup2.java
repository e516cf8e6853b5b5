/*
 * A subclass of ShapeEditorGroup with no state of its own, copied as its own type.
 */
package com.beldarex.doc;

import java.util.HashMap;

/**
 * The second group kind TableCell tells apart from ShapeEditorGroup: the same shapeType, saved
 * and copied the same way.
 */
public class ShapeEditorGroup2 extends ShapeEditorGroup {

	public ShapeEditorGroup2(Document2 doc) {
		super(doc);
	}

	public ShapeEditorGroup2(Document2 doc, HashMap map) {
		super(doc, map);
	}

	/**
	 * Overridden so that a copy stays a ShapeEditorGroup2 instead of turning into the parent
	 * class.
	 */
	protected ContentNode createCopy(Document2 doc) {
		return new ShapeEditorGroup2(doc, toMap());
	}
}
