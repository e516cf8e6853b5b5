/*
 * Action registered under "delete" in the table's action map; firing it makes the dialog set every
 * selected cell to an empty string.
 */
package com.beldarex.doc;

import java.awt.event.ActionEvent;

import javax.swing.ImageIcon;

import com.hg.swing.IconAction;

class ClearCellsAction extends IconAction {
    final DataEditDialog dialog;
    
	ClearCellsAction(DataEditDialog dialog,String name, ImageIcon icon, Object component) {
		super(name, icon, component);
        this.dialog = dialog;
	}

	public void actionPerformed(ActionEvent e) {
		dialog.clearCells();
	}
}
