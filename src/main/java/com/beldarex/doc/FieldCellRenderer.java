/*
 * Tree renderer for the parameter tree, which keeps the default text and colours and changes only
 * icons and tooltips. A node whose user object is an OptionItem gets the icon of its type, chosen
 * by iconOf, and its hint as a tooltip. The DocParamTree root gets the parameter icon.
 */
package com.beldarex.doc;

import com.hg.swing.Resource;

import java.awt.Component;

import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;

/**
 * Shows a parameter of the FieldTree as "key [label]" with the icon of its type, its hint as
 * tooltip; the root shows the parameter icon.
 */
public class FieldCellRenderer extends DefaultTreeCellRenderer {

	public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded,
			boolean leaf, int row, boolean hasFocus) {
		// The default renderer sets the label text and selection look first, and the icon is then
		// overridden.
		super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
		// User objects are read only from DefaultMutableTreeNode, so other nodes keep the default
		// icon.
		Object item = value instanceof DefaultMutableTreeNode ? ((DefaultMutableTreeNode) value).getUserObject() : null;
		if (item instanceof OptionItem) {
			OptionItem op = (OptionItem) item;
			setIcon(Resource.getIcon(iconOf(op.type)));
			// An empty hint becomes null, which shows no tooltip.
			setToolTipText(op.hint.length() > 0 ? op.hint : null);
		} else if (value instanceof DocParamTree) {
			setIcon(Resource.getIcon("param"));
		}
		return this;
	}

	/** The icon name of a parameter type. */
	static String iconOf(String type) {
		if (type.equals("date"))
			return "date";
		if (type.equals("image"))
			return "img";
		if (type.equals("data") || type.equals("xselect"))
			return "table";
		if (type.equals("xdata"))
			return "xml";
		if (type.equals("xdoc"))
			return "xdoc";
		if (type.equals("shape"))
			return "path";
		if (type.equals("file"))
			return "open";
		if (type.equals("font"))
			return "font";
		return "xparam";
	}
}
