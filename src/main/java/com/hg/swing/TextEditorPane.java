package com.hg.swing;

import javax.swing.JScrollPane;

/**
 * Multi-line text editor with scroll.
 */
public class TextEditorPane extends JScrollPane {

	/**
	 * The text editor.
	 */
	public TextEditor editor = new TextEditor();

	/**
	 * Creates a new text editor with an initial text.
	 */
	public TextEditorPane(String text) {
		editor.setTabSize(4);
		// A null text starts the editor empty.
		editor.setText(text == null ? "" : text);
		setViewportView(editor);
	}
	
	/**
	 * Creates an empty text editor.
	 */
	public TextEditorPane() {
		this("");
	}
	
	/**
	 * Returns the text.
	 */
	public String getText() {
		return editor.getText();
	}
	
	/**
	 * Sets the text.
	 */
	public void setText(String text) {
		// Lines starting with "data:image/png" are not wrapped. Unlike the constructor, a null
		// text throws here.
		editor.setLineWrap( ! text.startsWith("data:image/png"));
		editor.setText(text);
		// Moves the view back to the start of the new text.
		editor.setCaretPosition(0);
	}
}
