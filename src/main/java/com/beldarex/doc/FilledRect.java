/*
 * A Shape2 view of an ImageBox, whose fast edit stores a picture chosen by the editor's image
 * chooser as the src property.
 */
package com.beldarex.doc;

/**
 * The view of an image element (ImageBox). The fast edit chooses the picture.
 */
public class FilledRect extends Shape2 {
	public FilledRect(Editor context, ImageBox model) {
		super(context, model);
		fastEditable = true;
	}

	public FilledRect(Editor context, Document2 doc) {
		this(context, new ImageBox(doc));
	}

	protected String getIconName() {
		// The placeholder icon is shown only while the box has neither a src nor an image, and
		// null means no icon.
		return ((ImageBox) model).src.length() > 0 || ((ImageBox) model).image != null ? null : "img";
	}

	protected void onFastEdit() {
		String src = context.getImageChooser().chooseImage();
		// A null result means the chooser was cancelled.
		if (src != null) {
			setProperty("src", src);
			repaint();
		}
	}
}
