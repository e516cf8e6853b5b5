/*
 * Action that replaces the table's model with the dialog's five-row sample data, dropping the
 * current rows and any added or removed columns.
 */
package com.beldarex.doc;

import java.awt.event.ActionEvent;

import javax.swing.ImageIcon;

import com.hg.swing.IconAction;

class DemoDataAction extends IconAction {
    final DataEditDialog dialog;
    
	DemoDataAction(DataEditDialog dialog,String name, ImageIcon icon, Object component) {
		super(name, icon, component);
        this.dialog = dialog;
	}

	public void actionPerformed(ActionEvent e) {
		dialog.setRowSet(dialog.createSampleData());
	}
}
