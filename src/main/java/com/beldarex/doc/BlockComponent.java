/*
 * Wraps any PropertyMap in a plain view; copyModel builds a new view over the model's clone.
 */
package com.beldarex.doc;

/**
 * The view of an element edited in the paragraph panel: a plain box of paragraphs.
 */
public class BlockComponent extends Shape2 {
	public BlockComponent(Editor context, PropertyMap model) {
		super(context, model);
	}

	protected Shape2 copyModel() {
		return new BlockComponent(context, (PropertyMap) model.clone());
	}
}
