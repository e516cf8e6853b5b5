/*
 * Cut action that copies the selected cells to the clipboard first and only then clears them, so
 * the copy still reads the old values.
 */
package com.beldarex.doc;

import java.awt.event.ActionEvent;

import javax.swing.ImageIcon;

import com.hg.swing.IconAction;

class CutAction extends IconAction {
    final DataEditDialog dialog;
    
	CutAction(DataEditDialog dialog,String name, ImageIcon icon, Object component) {
		super(name, icon, component);
        this.dialog = dialog;
	}

	public void actionPerformed(ActionEvent e) {
		dialog.copyCells();
		dialog.clearCells();
	}
}
