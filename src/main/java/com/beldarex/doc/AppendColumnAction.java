/*
 * Toolbar action that, when fired, asks its owning DataEditDialog to add one more blank column at
 * the right edge of the table.
 */
package com.beldarex.doc;

import java.awt.event.ActionEvent;

import javax.swing.ImageIcon;

import com.hg.swing.IconAction;

class AppendColumnAction extends IconAction {
    final DataEditDialog dialog;
    
	AppendColumnAction(DataEditDialog dialog,String name, ImageIcon icon, Object component) {
		super(name, icon, component);
        this.dialog = dialog;
	}

	public void actionPerformed(ActionEvent e) {
		dialog.appendColumn();
	}
}
