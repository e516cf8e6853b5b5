/*
 * Turns the tree's selection into a copy-only drag of an ${...} expression. The selected XML
 * element or attribute is found, xpathOf builds its absolute path, and the drag offers either
 * plain text or a shape source built by the pane, with the expression also given as a string.
 */
package com.beldarex.doc;

import com.hg.swing.DragPayload;
import com.hg.swing.tree.xml.AttributeNode;
import com.hg.swing.tree.xml.ElementNode;
import com.hg.swing.tree.xml.XmlTreeNode;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JTree;
import javax.swing.TransferHandler;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import org.dom4j.Attribute;
import org.dom4j.Element;
import org.dom4j.Node;

/**
 * Drags the selected node of the data pane's XML tree as "${xpath}": as text when the pane's drag
 * type is 0, else as an element of that type built by the pane (buildDragSource).
 */
public class XDataTransferHandler extends TransferHandler {

	private XDataSplitPane pane;

	public XDataTransferHandler(XDataSplitPane pane) {
		this.pane = pane;
	}

	public int getSourceActions(JComponent c) {
		return COPY;
	}

	protected Transferable createTransferable(JComponent c) {
		TreePath path = ((JTree) c).getSelectionPath();
		if (path == null)
			return null;
		DefaultMutableTreeNode node = (DefaultMutableTreeNode) path.getLastPathComponent();
		// A selected row that is not an XmlTreeNode stands for its parent, whose user object is an
		// ElementNode or AttributeNode.
		if (!(node instanceof XmlTreeNode))
			node = (DefaultMutableTreeNode) node.getParent();
		Object item = node.getUserObject();
		Node xml = item instanceof ElementNode ? (Node) ((ElementNode) item).element : ((AttributeNode) item).attribute;
		String xpath = xpathOf(xml);
		// A tree of the first row of rows (XDataSplitPane.importData) names a field of the row a run is on.
		if (xpath.startsWith("/row/"))
			xpath = xpath.substring(5);
		String expr = "${" + xpath + "}";
		if (pane.getDragType() == 0)
			return new DragPayload(new Object[] { expr, expr }, new DataFlavor[] { ClipFlavors.TEXT, DataFlavor.stringFlavor });
		String text = xml.getText();
		// Structured XML is markup of a document, a value holding tags is HTML.
		int mode = xml instanceof Element && !((Element) xml).elements().isEmpty() ? 1 : text.trim().startsWith("<") ? 2 : 0;
		String source = pane.buildDragSource(xpath, mode, xml.getName());
		// The shape flavor carries a one-element array, and a plain-string drop still gets the
		// expression.
		return new DragPayload(new Object[] { new String[] { source }, expr },
				new DataFlavor[] { ClipFlavors.XDOC_SHAPES, DataFlavor.stringFlavor });
	}

	/**
	 * The absolute XPath of an element or attribute: a step per element, with its position among
	 * same-named siblings when there are several, e.g. /list/row[2]/@id.
	 */
	public static String xpathOf(Node node) {
		if (node instanceof Attribute)
			return xpathOf(((Attribute) node).getParent()) + "/@" + node.getName();
		Element e = (Element) node;
		Element parent = e.getParent();
		if (parent == null)
			return "/" + e.getName();
		// Siblings are matched by qualified name and counted from 1; an only child gets no index,
		// so one item gives /list/item, while the second of two gives /list/item[2].
		List same = parent.elements(e.getQName());
		return xpathOf(parent) + "/" + e.getName() + (same.size() > 1 ? "[" + (same.indexOf(e) + 1) + "]" : "");
	}
}
