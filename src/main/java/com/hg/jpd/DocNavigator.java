/*
 * Builds a tree from a document's flat heading list and links it both ways with the viewer.
 * Selecting a node makes the viewer go to that heading's page and point, and navTo selects a node
 * from a path of labels, which fires the same selection handler. Until setDocument runs, the tree
 * holds only an empty root.
 */
package com.hg.jpd;

import java.awt.BorderLayout;
import java.util.ArrayList;

import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

/**
 * The outline of the current document as a tree: the title, under it the headings nested by
 * level. Selecting a heading shows its place.
 */
public class DocNavigator extends JComponent implements TreeSelectionListener {

	private ArrayList documents;
	private JpdViewer viewer;
	private JpdDocument document;
	private JTree tree = new JTree(new DefaultMutableTreeNode());

	public DocNavigator(ArrayList documents, JpdViewer viewer) {
		this.documents = documents;
		this.viewer = viewer;
		setLayout(new BorderLayout());
		add(new JScrollPane(tree), BorderLayout.CENTER);
		tree.addTreeSelectionListener(this);
	}

	public JpdDocument getDocument() {
		return document;
	}

	public void setDocument(JpdDocument document) {
		this.document = document;
		// The root stands for the whole document at page 0, point 0,0, labelled with the title or,
		// when that is empty, a resource string.
		DefaultMutableTreeNode root = new DefaultMutableTreeNode(new Heading(document.title.length() > 0 ? document.title : Resource.getString("jpd.Document"), 0, 0, 0));
		// levels.get(k) is the latest node at depth k, so each heading becomes a child of the
		// latest node one level above it.
		ArrayList levels = new ArrayList();
		levels.add(root);
		for (int i = 0; i < document.headings.size(); i++) {
			Object[] h = (Object[]) document.headings.get(i);
			// The level is clamped to 1..levels.size(), so a heading sits at most one level below
			// the previous one. Example: levels 1, 3, 2 put h1 under the root, then 3 clamped to 2
			// under h1, then 2 also under h1 after levels is trimmed back to root and h1.
			int level = Math.max(1, Math.min(((Integer) h[0]).intValue(), levels.size()));
			DefaultMutableTreeNode node = new DefaultMutableTreeNode(new Heading((String) h[1], ((Integer) h[2]).intValue(), ((Integer) h[3]).intValue(), ((Integer) h[4]).intValue()));
			((DefaultMutableTreeNode) levels.get(level - 1)).add(node);
			while (levels.size() > level) {
				levels.remove(levels.size() - 1);
			}
			levels.add(node);
		}
		tree.setModel(new DefaultTreeModel(root));
		// getRowCount grows as rows open, so this loop expands every nested level.
		for (int i = 0; i < tree.getRowCount(); i++) {
			tree.expandRow(i);
		}
	}

	/**
	 * Selects, and so shows, the heading reached by following the labels from the top.
	 */
	public void navTo(String[] ids) {
		DefaultMutableTreeNode node = (DefaultMutableTreeNode) tree.getModel().getRoot();
		for (int i = 0; i < ids.length && node != null; i++) {
			DefaultMutableTreeNode found = null;
			for (int j = 0; j < node.getChildCount() && found == null; j++) {
				DefaultMutableTreeNode child = (DefaultMutableTreeNode) node.getChildAt(j);
				// Matches the exact label, and the first child with it wins; a missing label
				// leaves node null, so nothing is selected.
				if (child.getUserObject().toString().equals(ids[i])) {
					found = child;
				}
			}
			node = found;
		}
		if (node != null) {
			TreePath path = new TreePath(node.getPath());
			tree.setSelectionPath(path);
			tree.scrollPathToVisible(path);
		}
	}

	public void valueChanged(TreeSelectionEvent e) {
		DefaultMutableTreeNode node = (DefaultMutableTreeNode) tree.getLastSelectedPathComponent();
		if (node != null) {
			Heading h = (Heading) node.getUserObject();
			viewer.navTo(h.page, h.x, h.y);
		}
	}

	private static class Heading {
		String label;
		int page, x, y;

		Heading(String label, int page, int x, int y) {
			this.label = label;
			this.page = page;
			this.x = x;
			this.y = y;
		}

		public String toString() {
			return label;
		}
	}
}
