/*
 * Shows a ForBox in the editor with the "for" icon. Its fast edit asks for the "to" attribute in a
 * dialog, writes the answer back as a property and repaints at once.
 */
package com.beldarex.doc;

import com.hg.swing.DialogUtil;
import com.hg.util.IndexUtil;
import com.hg.util.Messages;

/**
 * The view of a for loop element (ForBox): its content repeats for the index "i" up to "to". The
 * fast edit asks for that count.
 */
public class ForComponent extends Shape2 {
	public ForComponent(Editor context, ForBox model) {
		super(context, model);
		fastEditable = true;
	}

	public ForComponent(Editor context, Document2 doc) {
		this(context, new ForBox(doc));
	}

	protected String getIconName() {
		return "for";
	}

	protected void onFastEdit() {
		// The dialog starts from the current "to", with 1 passed as the fallback.
		int to = DialogUtil.inputInt(context, Messages.get("doc.CompFor"), IndexUtil.toInt(model.getAttribute("to"), 1));
		// A cancelled or wrong entry gives -1 and leaves the count.
		if (to >= 0) {
			setProperty("to", String.valueOf(to));
			repaint();
		}
	}
}
