package com.beldarex.doc;

import java.awt.Font;

import javax.swing.JScrollPane;

import com.hg.swing.TextEditor;

/**
 * Code editors: a text area for a content type such as "text/xml", in a scroll pane.
 */
public class EditorFactory {

	public static JScrollPane createEditor(String type) {
		TextEditor area = new TextEditor();
		area.setName(type);
		area.setTabSize(4);
		area.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
		return new JScrollPane(area);
	}
}
