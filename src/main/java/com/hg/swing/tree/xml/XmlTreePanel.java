/*
 * Holds a toolbar on top and a scroll pane showing the current XmlTree. setRoot builds a fresh
 * tree each time and applies the remembered editable flag, so setEditable may be called before or
 * after the tree exists. owner, set by whoever uses the panel, receives edits from the tree.
 */
package com.hg.swing.tree.xml;

import java.awt.BorderLayout;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;

import org.dom4j.Element;

/**
 * A toolbar over the tree of an XML element; tree is null while there is no element.
 */
public class XmlTreePanel extends JPanel {

	public XmlTree tree;
	public XmlTreeListener owner;
	private JToolBar toolBar = new JToolBar();
	private JScrollPane scroll = new JScrollPane();
	private boolean editable;

	public XmlTreePanel() {
		super(new BorderLayout());
		toolBar.setFloatable(false);
		add(toolBar, BorderLayout.NORTH);
		add(scroll, BorderLayout.CENTER);
	}

	public JToolBar getToolBar() {
		return toolBar;
	}

	/** Shows a new tree of the element, or none for null. */
	public void setRoot(Element root) {
		tree = root == null ? null : new XmlTree(root, this);
		if (tree != null) {
			tree.setEditable(editable);
		}
		// A null tree empties the scroll pane.
		scroll.setViewportView(tree);
	}

	public void setEditable(boolean editable) {
		this.editable = editable;
		if (tree != null) {
			tree.setEditable(editable);
		}
	}
}
