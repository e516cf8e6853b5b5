/*
 * Action registered under "paste"; firing it makes the dialog paste clipboard text at the selected
 * cell, growing the table as needed.
 */
package com.beldarex.doc;

import java.awt.event.ActionEvent;

import javax.swing.ImageIcon;

import com.hg.swing.IconAction;

class PasteAction extends IconAction {
    final DataEditDialog dialog;
    
	PasteAction(DataEditDialog dialog,String name, ImageIcon icon, Object component) {
		super(name, icon, component);
        this.dialog = dialog;
	}

	public void actionPerformed(ActionEvent e) {
		dialog.pasteCells();
	}
}
