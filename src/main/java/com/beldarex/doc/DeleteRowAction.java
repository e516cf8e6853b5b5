/*
 * Action that makes the dialog remove every selected row from the model, highest index first, and
 * then reselect row 0.
 */
package com.beldarex.doc;

import java.awt.event.ActionEvent;

import javax.swing.ImageIcon;

import com.hg.swing.IconAction;

class DeleteRowAction extends IconAction {
    final DataEditDialog dialog;
    
	DeleteRowAction(DataEditDialog dialog,String name, ImageIcon icon, Object component) {
		super(name, icon, component);
        this.dialog = dialog;
	}

	public void actionPerformed(ActionEvent e) {
		dialog.deleteRows();
	}
}
