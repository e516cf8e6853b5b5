/*
 * Tree node that lists the parameters of a Document2 as child nodes, one per OptionItem, and adds
 * or edits them through one lazily created ParamEditor dialog. setDoc must come before rebuild,
 * load, addParam or editParam, since each of them reads the doc field. Added or edited parameters
 * notify both the document through paramsChanged and the owning editor through changed.
 */
package com.beldarex.doc;

import com.hg.util.HgException;
import com.hg.util.Messages;

import java.util.List;

import javax.swing.JOptionPane;
import javax.swing.tree.DefaultMutableTreeNode;

public class DocParamTree extends DefaultMutableTreeNode {

	private boolean loaded = false;
	private Document2 doc;
	private Editor owner;
	private ParamEditor dialog;

	public DocParamTree(Editor owner) {
		super("");

		this.owner = owner;
		// An empty placeholder child keeps the node expandable until rebuild replaces all
		// children.
		add(new DefaultMutableTreeNode());
	}

	public boolean isLoaded() {
		return loaded;
	}
	
	public void load() throws HgException {
		// Rebuilds on the first call only; setDoc rebuilds regardless of this flag.
		if (!loaded) {
			rebuild();
			loaded = true;
		}
	}

	public void rebuild() {
		removeAllChildren();
		List n = doc.params;
		for (int i = 0; i < n.size(); i++) {
			OptionItem g = (OptionItem) n.get(i);
			add(new DefaultMutableTreeNode(g));
		}
	}

	public String toString() {
		return Messages.get("doc.Param");
	}

	public ParamEditor getDialog() {
		if (dialog == null) {
			dialog = new ParamEditor(owner);
			dialog.setLocationRelativeTo(owner.frame);
		} 
		return dialog;
	}

	/**
	 * 显示增加dialog
	 * 
	 */
	public void addParam() {
		boolean repeat = true;
		// Runs at least once; afterwards it repeats while the dialog's continueAdding flag stays
		// set, so several parameters can be added in a row.
		while (repeat || dialog.continueAdding) {
			repeat = false;
			getDialog().showAdd();
			if (dialog.confirmed) {
				//检询key是否重复
				boolean exists = false;
				for (int i = 0; i < doc.params.size(); i++) {
					if (((OptionItem) doc.params.get(i)).key.equals(dialog.param.key)) {
						JOptionPane.showMessageDialog(null, Messages.format("doc.ParamExists", dialog.param.key));
						exists = true;
					}
				}
				if (!exists) {
					doc.params.add(dialog.param);
					doc.paramsChanged();
					owner.changed();
				}
			}
		}

	}

	public void editParam(Object o) {
		String oldKey = ((OptionItem) o).key;
		getDialog().param = (OptionItem) o;
		getDialog().showEdit();
		this.doc.paramsChanged();
		// A renamed key that clashes with another parameter is reverted to oldKey with a message;
		// otherwise the root view renames references to it.
		if (!oldKey.equals(dialog.param.key)) {
			//检询key是否重复
			for (int i = 0; i < doc.params.size(); i++) {
				if (!((OptionItem) doc.params.get(i)).equals(dialog.param) && ((OptionItem) doc.params.get(i)).key.equals(dialog.param.key)) {
					dialog.param.key = oldKey;
					doc.paramsChanged();
					JOptionPane.showMessageDialog(null, Messages.format("doc.ParamExists", dialog.param.key));
					return;
				}
			}
			owner.getRootView().renameParam(oldKey, dialog.param.key,0);
		}
		owner.changed();
	}

	public void setDoc(Document2 doc) {
		this.doc = doc;
		rebuild();
	}

}
