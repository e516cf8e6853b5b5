/*
 * A JTextArea that installs TextPopupMenu on itself when it is built.
 */
package com.hg.swing;

import javax.swing.JTextArea;

/**
 * A plain text area with the shared cut/copy/paste popup menu.
 */
public class TextEditor extends JTextArea {

	public TextEditor() {
		TextPopupMenu.install(this);
	}
}
