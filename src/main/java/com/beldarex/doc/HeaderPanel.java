/*
 * Text editor pane held at 80 pixels high, whose key presses go to a listener bound to the editor.
 */
package com.beldarex.doc;

import com.hg.swing.TextEditorPane;

import java.awt.Dimension;

public class HeaderPanel extends TextEditorPane {
	public HeaderPanel(Editor docEditor) {
		super();
		this.setPreferredSize(new Dimension(0, 80));
		this.setMinimumSize(new Dimension(0, 80));
		textPane.addKeyListener(KeyBindings.createListener(docEditor));
	}
}
