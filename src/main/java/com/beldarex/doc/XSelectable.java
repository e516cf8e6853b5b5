/*
 * Two hooks with empty default bodies, so an implementer overrides only the ones it needs.
 */
package com.beldarex.doc;

/**
 * A window that shows a document's form and takes its selections: the merge viewer and the run
 * dialog. writeState keeps the form's values; onHyperlinkAction follows a link of the form.
 */
public interface XSelectable {

	default void writeState() {
	}

	default void onHyperlinkAction(String target, String hrefAndAnchor) {
	}
}
