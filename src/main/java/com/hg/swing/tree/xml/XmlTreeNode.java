/*
 * Mirrors the XML below an element as tree children. They are built eagerly when the node is made,
 * so the constructor walks the whole subtree. refresh throws the children away and builds them
 * again from the current XML, which is how XmlTree shows an edit.
 */
package com.hg.swing.tree.xml;

import java.util.Iterator;

import javax.swing.tree.DefaultMutableTreeNode;

import org.dom4j.Attribute;
import org.dom4j.Element;

/**
 * A tree node of an element (ElementNode) or an attribute (AttributeNode). An element's children
 * are its attributes, its child elements, and its text when it has no child elements.
 */
public class XmlTreeNode extends DefaultMutableTreeNode {

	public XmlTreeNode(Object userObject) {
		super(userObject);
		refresh();
	}

	/** Builds the children again from the XML. */
	public void refresh() {
		// Old children are dropped first so repeated refreshes do not pile them up.
		removeAllChildren();
		if (getUserObject() instanceof ElementNode) {
			Element element = ((ElementNode) getUserObject()).element;
			for (Iterator i = element.attributeIterator(); i.hasNext();) {
				add(new XmlTreeNode(new AttributeNode((Attribute) i.next())));
			}
			for (Iterator i = element.elementIterator(); i.hasNext();) {
				add(new XmlTreeNode(new ElementNode((Element) i.next())));
			}
			// Text beside child elements is left out, as is text that is only whitespace.
			if (element.elements().isEmpty() && element.getTextTrim().length() > 0) {
				add(new LeafNode(element.getTextTrim()));
			}
		}
	}
}
