/*
 * Action that asks the dialog to remove the selected columns from the table view; their keys and
 * data stay in the model.
 */
package com.beldarex.doc;

import java.awt.event.ActionEvent;

import javax.swing.ImageIcon;

import com.hg.swing.IconAction;

class DeleteColumnAction extends IconAction {
    final DataEditDialog dialog;
    
	DeleteColumnAction(DataEditDialog dialog,String name, ImageIcon icon, Object component) {
		super(name, icon, component);
        this.dialog = dialog;
	}

	public void actionPerformed(ActionEvent e) {
		dialog.deleteColumns();
	}
}
