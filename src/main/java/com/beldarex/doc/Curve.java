/*
 * Shape whose Sketch model is drawn curved and holds a text string. A fast edit opens a text
 * prompt. Outside text editing, style commands are mapped onto the shape's own font and colour
 * properties.
 */
package com.beldarex.doc;

import com.hg.swing.DialogUtil;
import com.hg.util.Messages;
import com.hg.util.TextFormat;

import java.awt.Color;

public class Curve extends Shape2 {

	public Curve(Editor editor, Sketch model) {
		super(editor, model);
		model.curved = true;
		fastEditable = true;
	}

	public Curve(Editor editor, Document2 document) {
		this(editor, new Sketch(document));
	}

	protected Shape2 copyModel() {
		return new Curve(context, (Sketch)model.clone());
	}

	protected String getIconName() {
		// Once the sketch has text there is no icon; an empty text shows the stext icon.
		return ((Sketch)model).text.length() > 0 ? null : "stext";
	}
	
	protected void onFastEdit() {
		String text = DialogUtil.inputText(context, Messages.get("swing.Text"), 
			((Sketch)model).text, FieldChoices.get(context));
		// A null result means the prompt was cancelled, so the text stays unchanged.
		if (text != null) {
			setProperty("text", text);
		}
	}

	public void applyStyle(String name, Object value) {
		if (!isTextEditing()) {
			if (name.equals("fontName")) {
				setProperty(name, value);
				repaint();
			} else if (name.equals("fontBold")) {
				setProperty("bold", value);
				repaint();
			} else if (name.equals("fontItalic")) {
				setProperty("italic", value);
				repaint();
			} else if (name.equals("fontColor")) {
				// Font colour is stored as fillColor and back colour as color, both as formatted
				// text.
				setProperty("fillColor", TextFormat.format((Color)value));
				repaint();
			} else if (name.equals("backColor")) {
				setProperty("color", TextFormat.format((Color)value));
				repaint();
			} else if (name.equals(":format")) {
				setProperty("format", value);
				repaint();
			}
		} else {
			super.applyStyle(name, value);
		}
	}
	

}
