/*
 * A Shape2 view over a DocCall model that only picks its icon, by the name "outline".
 */
package com.beldarex.doc;

/**
 * The view of a call element such as a table of contents (DocCall): its paragraphs are repeated
 * when the document runs.
 */
public class ParagraphBox extends Shape2 {
	public ParagraphBox(Editor context, DocCall model) {
		super(context, model);
	}

	protected String getIconName() {
		return "outline";
	}
}
