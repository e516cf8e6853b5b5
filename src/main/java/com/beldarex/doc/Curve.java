package com.beldarex.doc;

import com.hg.swing.DialogUtil;
import com.hg.util.Messages;
import com.hg.util.TextFormat;

import java.awt.Color;

public class Curve extends DocComponent {

	public Curve(DocEditor editor, Sketch model) {
		super(editor, model);
		model.curved = true;
		fastEditable = true;
	}

	public Curve(DocEditor editor, Document2 document) {
		this(editor, new Sketch(document));
	}

	protected DocComponent copyModel() {
		return new Curve(editor, (Sketch)model.clone());
	}

	protected String getIconName() {
		return ((Sketch)model).text.length() > 0 ? null : "stext";
	}
	
	protected void onFastEdit() {
		String text = DialogUtil.inputText(editor, Messages.get("swing.Text"), 
			((Sketch)model).text, FontOptions.forEditor(editor));
		if (text != null) {
			setProperty("text", text);
		}
	}

	public void applyStyle(String name, Object value) {
		if (!isReadOnly()) {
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
