/*
 * A JMenuItem that hides the popup it was given before its listeners run, so a choice made inside
 * a submenu still closes the whole menu; with a null popup it only fires.
 */
package com.beldarex.doc;

import java.awt.event.ActionEvent;

import javax.swing.Icon;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

/**
 * An item of a popup menu (also inside its submenus) that closes that popup when chosen.
 */
public class MenuItem extends JMenuItem {
	private JPopupMenu popup;

	public MenuItem(String text, Icon icon, JPopupMenu popup) {
		super(text, icon);
		this.popup = popup;
	}

	protected void fireActionPerformed(ActionEvent event) {
		if (popup != null)
			popup.setVisible(false);
		super.fireActionPerformed(event);
	}
}
