/*
 * A Shape2 view for a Token that registers itself as the token's component as soon as it is built.
 */
package com.beldarex.doc;

/**
 * The view of an emoji element (Token); the model keeps it as its component while it is shown.
 */
public class EmojiComponent extends Shape2 {
	public EmojiComponent(Editor context, Token model) {
		super(context, model);
		model.component = this;
	}
}
