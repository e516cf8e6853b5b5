/*
 * Wraps one Document2, fixed at construction, to hand to a viewer.
 */
package com.hg.xdoc;

import com.beldarex.doc.Document2;

/**
 * A laid-out document handed to an XDocViewer; a holder of the document it shows.
 */
public abstract class XDoc {

	private final Document2 document;

	public XDoc(Document2 document) {
		this.document = document;
	}

	public Document2 getDocument() {
		return document;
	}
}
