/*
 * A tree node whose text may never have children. It is not an XmlTreeNode, so XmlTree never lets
 * it be edited.
 */
package com.hg.swing.tree.xml;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * The text of an element without child elements, as the element's last child.
 */
public class LeafNode extends DefaultMutableTreeNode {

	public LeafNode(String text) {
		super(text, false);
	}
}
