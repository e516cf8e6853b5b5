/*
 * Wraps a Barcode model as an editor shape that copies by cloning its model, shows the polygon
 * icon only for shape type "4", and offers a quick edit of the point count.
 */
package com.beldarex.doc;

import com.hg.swing.DialogUtil;
import com.hg.util.IndexUtil;
import com.hg.util.Messages;

/// Editor shape whose quick edit sets the number of polygon points
public class Connector extends Shape2 {
	
	public Connector(Editor ed, com.beldarex.doc.Barcode model) {
		super(ed, model);
		
		fastEditable = true;
	}

	public Connector(Editor ed, Document2 owner) {
		this(ed, new com.beldarex.doc.Barcode(owner));
	}

	protected Shape2 copyModel() {
		return new Connector(context, (Barcode)model.clone());
	}

	protected String getIconName() {
		return !((com.beldarex.doc.Barcode)model).shapeType.equals("4") ? null : "polygon"; 
	}
	
	protected void onFastEdit() {
		int newPoints = DialogUtil.inputInt(context, Messages.get("doc.a.Points"), IndexUtil.toInt(model.getProperty("points"), 3));
		// Answers below 3 are dropped; the prompt starts from the current "points" property, with
		// 3 as the fallback passed to IndexUtil.toInt.
		if (newPoints >= 3) {
			setProperty("points", String.valueOf(newPoints));
		}
	}
}
