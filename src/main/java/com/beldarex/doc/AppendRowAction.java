/*
 * Toolbar action that forwards each firing to the dialog's insertRowBelow, which adds an empty row
 * after the selected row or at the end.
 */
package com.beldarex.doc;

import java.awt.event.ActionEvent;

import javax.swing.ImageIcon;

import com.hg.swing.IconAction;

class AppendRowAction extends IconAction {
    final DataEditDialog dialog;
    
	AppendRowAction(DataEditDialog dialog,String name, ImageIcon icon, Object component) {
		super(name, icon, component);
        this.dialog = dialog;
	}

	public void actionPerformed(ActionEvent e) {
		dialog.insertRowBelow();
	}
}
