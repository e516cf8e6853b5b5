/*
 * A Shape2 view of an InputElement. The static helpers give the icon and the starting size for
 * each input type, and getIconName applies them to the model's inputType. updateView rebuilds the
 * view from the model. The fast edit opens the action editor for a button and a text prompt for
 * the value of any other field.
 */
package com.beldarex.doc;

import com.hg.swing.DialogUtil;

import java.awt.Dimension;

/**
 * The view of an input field (InputElement): text, textarea, date, password, select, list, radio,
 * check, image, file, button, sign. The fast edit edits a button's action, else the field's value.
 */
public class FieldShape extends Shape2 {
	public FieldShape(Editor context, InputElement model) {
		super(context, model);
		fastEditable = true;
	}

	public FieldShape(Editor context, Document2 doc) {
		this(context, new InputElement(doc));
	}

	/** The icon of an input type. */
	public static String getIconName(String type) {
		// "image" and "table" have icons of their own, and every other type's icon is named after
		// the type itself.
		if (type.equals("image")) {
			return "img";
		} else if (type.equals("table")) {
			return "xtable";
		}
		return type;
	}

	/** The size a new field of the type takes, in document units. */
	public static Dimension defaultSize(String type) {
		// Multi-line types get the largest box, small controls a 72 by 24 one, and every other
		// type the 144 by 24 default.
		if (type.equals("textarea") || type.equals("list")) {
			return new Dimension(192, 72);
		} else if (type.equals("check") || type.equals("radio") || type.equals("button")) {
			return new Dimension(72, 24);
		} else if (type.equals("image") || type.equals("sign")) {
			return new Dimension(120, 72);
		}
		return new Dimension(144, 24);
	}

	protected String getIconName() {
		return getIconName(((InputElement) model).inputType);
	}

	/** Shows the model again after it was changed from outside. */
	public void updateView() {
		// The view is rebuilt from the model before its bounds are computed, since the bounds
		// depend on the rebuilt content.
		buildFrom(model);
		updateBounds();
		repaint();
	}

	protected void onFastEdit() {
		InputElement input = (InputElement) model;
		if (input.inputType.equals("button")) {
			ComboUtils.editAction(context, input, this);
		} else {
			// The prompt offers the FieldChoices, and a null answer means it was cancelled, so the
			// value stays as it was.
			String value = DialogUtil.inputText(context, input.name, input.value, FieldChoices.get(context));
			if (value != null) {
				setProperty("value", value);
			}
		}
		// Repaints after either kind of edit, including a cancelled one.
		repaint();
	}
}
