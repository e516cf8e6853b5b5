/*
 * Shows an XML element as a tree of XmlTreeNodes and routes edits back to the panel's owner. An
 * edit commits through the model's valueForPathChanged, which hands the typed text to panel.owner,
 * rebuilds the edited node's children from the XML, and tells the tree their structure changed.
 * The editor opens with the element's text or the attribute's value, not the node's label.
 */
package com.hg.swing.tree.xml;

import java.awt.Component;

import javax.swing.DefaultCellEditor;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellEditor;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

import org.dom4j.Element;

/**
 * The tree of an XML element. Editing a node (when editable) edits the text of its element or
 * the value of its attribute through the panel's listener.
 */
public class XmlTree extends JTree {

	public XmlTree(Element root, final XmlTreePanel panel) {
		setModel(new DefaultTreeModel(new XmlTreeNode(new ElementNode(root))) {
			public void valueForPathChanged(TreePath path, Object value) {
				// With no owner set, the edit changes nothing in the XML, but the node is still
				// rebuilt.
				if (panel.owner != null) {
					panel.owner.setSelectedNodeText(XmlTree.this, String.valueOf(value));
				}
				XmlTreeNode node = (XmlTreeNode) path.getLastPathComponent();
				// The user object is not replaced by the typed text, so the label keeps showing
				// the element name or @name=value.
				node.refresh();
				nodeStructureChanged(node);
			}
		});
		setCellEditor(new DefaultTreeCellEditor(this, (DefaultTreeCellRenderer) getCellRenderer(),
				new DefaultCellEditor(new JTextField()) {
					public Component getTreeCellEditorComponent(JTree tree, Object value, boolean selected,
							boolean expanded, boolean leaf, int row) {
						JTextField field = (JTextField) super.getTreeCellEditorComponent(tree, value, selected,
								expanded, leaf, row);
						// Only XmlTreeNodes reach this editor, because isPathEditable refuses
						// every other node.
						Object o = ((XmlTreeNode) value).getUserObject();
						field.setText(o instanceof ElementNode ? ((ElementNode) o).element.getText()
								: ((AttributeNode) o).attribute.getValue());
						return field;
					}
				}));
	}

	public boolean isPathEditable(TreePath path) {
		// LeafNode text rows fail this test, so they are never editable.
		return super.isPathEditable(path) && path.getLastPathComponent() instanceof XmlTreeNode;
	}
}
