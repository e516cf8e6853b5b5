package com.hg.swing;

import javax.swing.JScrollPane;

/**
 * Multi-line text editor with scroll.
 */
public class TextEditorPane extends JScrollPane {

	/**
	 * The text editor.
	 */
	public TextEditor textPane = new TextEditor();

	/**
	 * Creates a new text editor with an initial text.
	 */
	public TextEditorPane(String text) {
		textPane.setTabSize(4);
		// A null text starts the editor empty.
		textPane.setText(text == null ? "" : text);
		setViewportView(textPane);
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
		return textPane.getText();
	}
	
	/**
	 * Sets the text.
	 */
	public void setText(String text) {
		// Lines starting with "data:image/png" are not wrapped. Unlike the constructor, a null
		// text throws here.
		textPane.setLineWrap( ! text.startsWith("data:image/png"));
		textPane.setText(text);
		// Moves the view back to the start of the new text.
		textPane.setCaretPosition(0);
	}
}
