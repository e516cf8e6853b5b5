/*
 * Button action that asks the owning editor for text and keeps it unless the answer is null.
 */
package com.beldarex.doc;

import com.hg.swing.BaseAction;

public class DocTextAction extends BaseAction {

	private Editor owner;
	
	public DocTextAction(Editor owner) {
		this.owner = owner;
	}
	
	protected void onButton() {
		String text = owner.askText(this);
		if (text != null) {
			setValue(text);
		}
	}
}
