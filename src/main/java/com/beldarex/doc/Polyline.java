package com.beldarex.doc;

import com.hg.util.Messages;

import java.awt.Dimension;

import javax.swing.JOptionPane;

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
		return ((Canvas) model).path.length() > 0 ? null : "path";
	}

	protected void onFastEdit() {
		ShapeEditor pathEditor = new ShapeEditor(context);
		pathEditor.loadPath(((Canvas) model).path);
		pathEditor.setPreferredSize(new Dimension(480, 360));
		if (JOptionPane.showConfirmDialog(context, pathEditor, Messages.get("doc.CompPath"), JOptionPane.OK_CANCEL_OPTION,
				JOptionPane.PLAIN_MESSAGE) == JOptionPane.OK_OPTION) {
			// The path is stored as "shape", the attribute Canvas saves it under.
			setProperty("shape", pathEditor.getPathString());
			repaint();
		}
	}
}
