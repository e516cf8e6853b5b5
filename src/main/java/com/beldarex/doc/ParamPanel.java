/*
 * Builds the parameter tab around a FieldTree whose model root is a DocParamTree for the current
 * document. Toolbar actions and the built-in parameter menu change document.params, then call
 * document.paramsChanged, editor.changed and rebuild in that order, so the document, the editor
 * and the tree all see the change. rebuild reloads the root, refreshes the JTree and opens its top
 * row. Call setDocument before the edit, delete and paste actions, because they use the stored
 * document.
 */
package com.beldarex.doc;

import com.hg.swing.DialogUtil;
import com.hg.swing.Resource;
import com.hg.util.Messages;

import java.awt.BorderLayout;
import java.awt.Toolkit;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToggleButton;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

/**
 * The parameter tab of the main window: the FieldTree of the document's parameters under a
 * toolbar to add, edit and delete them, add built-in or generated ones, and choose what a drag of
 * a parameter onto the page creates (an element by the parameter's type, or its ${key} alone).
 */
public class ParamPanel extends JPanel {

	public FieldTree tree;
	private Editor editor;
	private Document2 document;

	public ParamPanel(Editor editor) {
		super(new BorderLayout());
		this.editor = editor;
		tree = new FieldTree(editor);
		// -8 is the starting kind, and the toggle returns to it when released.
		tree.kind = -8;
		DocToolBar bar = new DocToolBar();
		bar.setFloatable(false);
		bar.add(button("add", "swing.Add", new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				tree.refresh();
				tree.expandRow(0);
			}
		}));
		bar.add(button("edit", "swing.Edit", new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				editSelected();
			}
		}));
		bar.add(button("delete", "swing.Delete", new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				deleteSelected();
			}
		}));
		// Its changeListener runs rebuild, so parameters added from the menu show in the tree at
		// once.
		InnerParamMenu inner = new InnerParamMenu(editor);
		inner.setIcon(Resource.getIcon("xparam&add"));
		inner.setMode(1);
		inner.changeListener = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				rebuild();
			}
		};
		bar.add(inner);
		final JToggleButton single = new JToggleButton(Resource.getIcon("xparam&text"));
		single.setToolTipText(Messages.get("doc.DragType") + ": ${...}");
		single.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				tree.kind = single.isSelected() ? -6 : -8;
			}
		});
		bar.add(single);
		tree.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				// Double-clicking a node that holds no parameter does nothing, because selected()
				// returns null for it.
				if (e.getClickCount() == 2 && selected() != null)
					editSelected();
			}
		});
		add(bar, BorderLayout.NORTH);
		add(new JScrollPane(tree), BorderLayout.CENTER);
	}

	private JButton button(String icon, String tip, ActionListener l) {
		JButton b = new JButton(Resource.getIcon(icon));
		b.setToolTipText(Messages.get(tip));
		b.addActionListener(l);
		return b;
	}

	public void setDocument(Document2 document) {
		this.document = document;
		tree.setDocument(document);
	}

	private DocParamTree root() {
		// The cast requires the tree's model root to be a DocParamTree.
		return (DocParamTree) tree.getModel().getRoot();
	}

	void rebuild() {
		root().rebuild();
		// updateUI makes the JTree read the rebuilt nodes again, and expandRow(0) reopens the
		// first level.
		tree.updateUI();
		tree.expandRow(0);
	}

	/** The selected parameter, or null. */
	OptionItem selected() {
		TreePath path = tree.getSelectionPath();
		// A node whose user object is anything other than an OptionItem gives null.
		Object o = path == null ? null : ((DefaultMutableTreeNode) path.getLastPathComponent()).getUserObject();
		return o instanceof OptionItem ? (OptionItem) o : null;
	}

	void editSelected() {
		OptionItem item = selected();
		if (item != null) {
			// The tree is rebuilt whether or not editParam changed anything.
			root().editParam(item);
			rebuild();
		}
	}

	void deleteSelected() {
		TreePath[] paths = tree.getSelectionPaths();
		// With nothing selected, no confirmation is asked; if the confirmation is declined,
		// nothing is removed.
		if (paths == null || !DialogUtil.confirm(this))
			return;
		// Every selected node's user object is removed first, followed by a single round of
		// notifications.
		for (int i = 0; i < paths.length; i++)
			document.params.remove(((DefaultMutableTreeNode) paths[i].getLastPathComponent()).getUserObject());
		document.paramsChanged();
		editor.changed();
		rebuild();
	}

	/** Adds the parameters of the document on the clipboard (ClipFlavors.PARAMS) that are not there yet. */
	public void paste() {
		try {
			Transferable t = Toolkit.getDefaultToolkit().getSystemClipboard().getContents(null);
			if (t == null || !t.isDataFlavorSupported(ClipFlavors.PARAMS))
				return;
			Object data = t.getTransferData(ClipFlavors.PARAMS);
			// The clipboard may hold a Document2 itself, a dom4j document, or anything else whose
			// toString is parsed as document text.
			Document2 doc = data instanceof Document2 ? (Document2) data
					: data instanceof org.dom4j.Document ? KeywordBuilder.parse(((org.dom4j.Document) data).getRootElement())
					: KeywordBuilder.parse(data.toString());
			int added = 0;
			for (int i = 0; i < doc.params.size(); i++) {
				OptionItem item = (OptionItem) doc.params.get(i);
				boolean exists = false;
				// Keys are compared against the current list, which grows as items are added, so a
				// key repeated on the clipboard is added only once. For example, with "name" and
				// "date" present and "date", "id", "id" pasted, only the first "id" is added and
				// added is 1.
				for (int j = 0; j < document.params.size(); j++)
					exists |= ((OptionItem) document.params.get(j)).key.equals(item.key);
				if (!exists) {
					// The item object from the clipboard document goes into this document's list
					// as it is.
					document.params.add(item);
					added++;
				}
			}
			// Nothing is notified when every key already existed.
			if (added > 0) {
				document.paramsChanged();
				editor.changed();
				rebuild();
			}
		} catch (Exception e) {
			// Any failure while reading or parsing the clipboard ends in an error dialog.
			DialogUtil.showError(this, e);
		}
	}
}
