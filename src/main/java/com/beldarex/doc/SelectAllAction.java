/*
 * Action registered under "selectAll"; firing it selects every cell of the dialog's table
 * directly, without a dialog method.
 */
package com.beldarex.doc;

import java.awt.event.ActionEvent;

import javax.swing.ImageIcon;

import com.hg.swing.IconAction;

class SelectAllAction extends IconAction {
    final DataEditDialog dialog;
    
	SelectAllAction(DataEditDialog dialog,String name, ImageIcon icon, Object component) {
		super(name, icon, component);
        this.dialog = dialog;
	}

	public void actionPerformed(ActionEvent e) {
		dialog.table.selectAll();
	}
}
