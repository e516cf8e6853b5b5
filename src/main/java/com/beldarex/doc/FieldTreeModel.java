/*
 * A DefaultTreeModel over a DocParamTree root; setDocument points the root at another document and
 * then calls reload, so that trees using this model redraw all nodes.
 */
package com.beldarex.doc;

import javax.swing.tree.DefaultTreeModel;

/**
 * The model of the FieldTree: a DocParamTree root whose children are the document's parameters.
 */
public class FieldTreeModel extends DefaultTreeModel {

	public FieldTreeModel(Editor editor) {
		super(new DocParamTree(editor));
	}

	public void setDocument(Document2 document) {
		((DocParamTree) getRoot()).setDoc(document);
		reload();
	}
}
