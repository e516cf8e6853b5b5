package com.beldarex.doc;

import com.hg.swing.BaseAction;

public class DocTextAction extends BaseAction {

	private DocEditor owner;
	
	public DocTextAction(DocEditor owner) {
		this.owner = owner;
	}
	
	protected void onButton() {
		String text = owner.askText(this);
		if (text != null) {
			setValue(text);
		}
	}
}
