/*
 * A Shape2 view over a Canvas model, with fast edit switched on so that a new path can be chosen.
 */
package com.beldarex.doc;

/**
 * The view of a path element (Canvas). The fast edit opens the path in a ShapeEditor.
 */
public class Polyline extends Shape2 {
	public Polyline(Editor context, Canvas model) {
		super(context, model);
		fastEditable = true;
	}

	public Polyline(Editor context, Document2 doc) {
		this(context, new Canvas(doc));
	}

	protected String getIconName() {
		// Returns null once the path has text, and the "path" icon only while it is empty.
		return ((Canvas) model).path.length() > 0 ? null : "path";
	}

	protected void onFastEdit() {
		String path = context.choosePath(((Canvas) model).path);
		// On null, the model and the view are left unchanged.
		if (path != null) {
			// The path is stored as "shape", the attribute Canvas saves it under.
			setProperty("shape", path);
			repaint();
		}
	}
}
