/*
 * Adds a mouse listener to a tree, so a press on an unselected row selects only that row before a
 * drag starts.
 */
package com.beldarex.doc;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JTree;
import javax.swing.tree.TreePath;

/**
 * Lets nodes of a tree be dragged from a single press: a press with any button selects the row
 * under the mouse unless it is selected already, so the drag takes that node.
 */
public class TreeDragSupport {

	public static void install(final JTree tree) {
		tree.addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent e) {
				TreePath path = tree.getPathForLocation(e.getX(), e.getY());
				// A press on a selected row keeps the whole selection, so several nodes can be
				// dragged together.
				if (path != null && !tree.isPathSelected(path))
					tree.setSelectionPath(path);
			}
		});
	}
}
