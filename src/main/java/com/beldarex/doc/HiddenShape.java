/*
 * An inline element whose only content is the TextStyle it carries, so that text typed after it
 * can take that style.
 */
package com.beldarex.doc;

/**
 * An inline element that is not shown as a component: it only carries a text style, which text
 * typed right after it takes.
 */
public class HiddenShape extends Shape2 {
	public TextStyle textItem;

	public HiddenShape(Editor context, PropertyMap model, TextStyle textItem) {
		super(context, model);
		this.textItem = textItem;
	}

	/**
	 * The copy gets a clone of the property map but shares the same TextStyle object with this
	 * element.
	 */
	protected Shape2 copyModel() {
		return new HiddenShape(context, (PropertyMap) model.clone(), textItem);
	}
}
