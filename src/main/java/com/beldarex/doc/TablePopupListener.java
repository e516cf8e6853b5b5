/*
 * Mouse listener that opens the table's popup menu at the click point when the click uses the
 * third mouse button; it ignores clicks with any other button.
 */
package com.beldarex.doc;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JPopupMenu;

class TablePopupListener extends MouseAdapter {
    final DataEditDialog dialog;
    
	private final JPopupMenu tableMenu;

	TablePopupListener(DataEditDialog dialog,JPopupMenu tableMenu) {
        this.dialog = dialog;
		this.tableMenu = tableMenu;
	}

	public void mouseClicked(MouseEvent e) {
		if (e.getButton() == MouseEvent.BUTTON3)
			tableMenu.show(dialog.table, e.getX(), e.getY());
	}
}
