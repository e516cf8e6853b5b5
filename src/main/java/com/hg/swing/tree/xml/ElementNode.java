/*
 * Wraps a dom4j element as a tree user object; the tree labels <item> as "item".
 */
package com.hg.swing.tree.xml;

import org.dom4j.Element;

/**
 * The tree entry of an element, shown by its name.
 */
public class ElementNode {

	public Element element;

	public ElementNode(Element element) {
		this.element = element;
	}

	public String toString() {
		return element.getName();
	}
}
