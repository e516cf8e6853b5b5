/*
 * Swing toolbar base class; the one-argument constructor passes the toolbar's name to JToolBar.
 */
package com.beldarex.doc;

import javax.swing.JToolBar;

/**
 * The base of the designer's toolbars.
 */
public class DocToolBar extends JToolBar {

	public DocToolBar() {
	}

	public DocToolBar(String name) {
		super(name);
	}
}
