/*
 * Gives one set of bounds accessors over either a Component or a Rectangle target, so resize and
 * move code need not care which it holds; any other target fails with a ClassCastException.
 */
package com.beldarex.doc;

import java.awt.Component;
import java.awt.Rectangle;

/**
 * The bounds of what a resize or move works on: a component (an element view) or a rectangle
 * (the selection box), read and set alike.
 */
public class BoundsRef {
	public Object target;

	public BoundsRef(Object target) {
		this.target = target;
	}

	private Rectangle bounds() {
		// A component's getBounds returns a new rectangle, so the getters only read and setBounds
		// must go through the target itself.
		return target instanceof Component ? ((Component) target).getBounds() : (Rectangle) target;
	}

	public int getX() {
		return bounds().x;
	}

	public int getY() {
		return bounds().y;
	}

	public int getWidth() {
		return bounds().width;
	}

	public int getHeight() {
		return bounds().height;
	}

	public void setBounds(int x, int y, int width, int height) {
		if (target instanceof Component)
			((Component) target).setBounds(x, y, width, height);
		else
			((Rectangle) target).setBounds(x, y, width, height);
	}
}
