/*
 * A button action for a data-type run parameter. It opens a DataEditDialog on the rows parsed from
 * the current value, or on none when the value is empty. It stores the dialog's text only when the
 * dialog was accepted.
 */
package com.beldarex.doc;

import com.hg.swing.BaseAction;
import com.hg.util.RowSetUtil;

import java.awt.Component;

/**
 * Run parameter of type data: a table of rows as text, edited in the data dialog.
 */
public class DataSelectField extends BaseAction {

	private Component owner;

	public DataSelectField(Component owner) {
		this.owner = owner;
	}

	protected String getActionName() {
		return "table";
	}

	protected void onButton() {
		DataEditDialog dialog = new DataEditDialog(owner);
		dialog.showData(getValue().length() > 0 ? RowSetUtil.parse(getValue()) : null);
		if (dialog.accepted)
			setValue(dialog.getDataText());
	}
}
