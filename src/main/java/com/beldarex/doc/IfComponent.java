/*
 * The editor view of a LabelBox used as a condition. Its quick edit asks for the "if" expression
 * and offers the choices FieldChoices gives for this editor.
 */
package com.beldarex.doc;

import com.hg.swing.DialogUtil;
import com.hg.util.Messages;

/**
 * The view of a condition element (LabelBox): its content is output only where its condition
 * ("if") holds. The fast edit asks for the condition.
 */
public class IfComponent extends Shape2 {
	public IfComponent(Editor context, LabelBox model) {
		super(context, model);
		fastEditable = true;
	}

	public IfComponent(Editor context, Document2 doc) {
		this(context, new LabelBox(doc));
	}

	protected String getIconName() {
		return "if";
	}

	protected void onFastEdit() {
		Object test = model.getAttribute("if");
		String value = DialogUtil.inputText(context, Messages.get("doc.IfAtt"), test == null ? "" : test.toString(),
				FieldChoices.get(context));
		if (value != null) {
			// Blanks around the answer are trimmed before it is stored; cancelling leaves the old
			// condition in place.
			setProperty("if", value.trim());
			repaint();
		}
	}
}
