/*
 * Action registered under "copy"; firing it makes the dialog put the selected cells on the system
 * clipboard as comma-separated text.
 */
package com.beldarex.doc;

import java.awt.event.ActionEvent;

import javax.swing.ImageIcon;

import com.hg.swing.IconAction;

class CopyAction extends IconAction {
    final DataEditDialog dialog;
    
	CopyAction(DataEditDialog dialog,String name, ImageIcon icon, Object component) {
		super(name, icon, component);
        this.dialog = dialog;
	}

	public void actionPerformed(ActionEvent e) {
		dialog.copyCells();
	}
}
