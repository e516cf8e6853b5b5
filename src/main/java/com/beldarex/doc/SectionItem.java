/*
 * Pairs a view with the paragraphs its selection or caret covers, as one item for the property
 * panel.
 */
package com.beldarex.doc;

import java.util.ArrayList;

/**
 * A section of a view selected for the property panel: the paragraphs the text selection (or
 * the caret) covers.
 */
public class SectionItem {
	public final Cursors view;
	public final ArrayList paragraphs;

	public SectionItem(Cursors view, ArrayList paragraphs) {
		this.view = view;
		this.paragraphs = paragraphs;
	}
}
