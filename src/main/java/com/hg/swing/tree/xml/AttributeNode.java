/*
 * Wraps a dom4j attribute as a tree user object; the tree shows its toString, so id="7" reads
 * "@id=7".
 */
package com.hg.swing.tree.xml;

import org.dom4j.Attribute;

/**
 * The tree entry of an attribute, shown as @name=value.
 */
public class AttributeNode {

	public Attribute attribute;

	public AttributeNode(Attribute attribute) {
		this.attribute = attribute;
	}

	public String toString() {
		return "@" + attribute.getName() + "=" + attribute.getValue();
	}
}
