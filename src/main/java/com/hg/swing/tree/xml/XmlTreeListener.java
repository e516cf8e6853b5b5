/*
 * Called by XmlTree with the typed text when an edit is committed; the listener applies the text
 * to the XML.
 */
package com.hg.swing.tree.xml;

/**
 * Told when the text of a node is edited in an XmlTree.
 */
public interface XmlTreeListener {

	void setSelectedNodeText(XmlTree tree, String text);
}
