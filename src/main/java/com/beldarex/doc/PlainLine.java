/*
 * Straight line shape whose endpoints live in an EllipseShape model next to its bounding box. The
 * orientation field records which corner of the box the line starts from, so the box alone can be
 * turned back into endpoints. The constructor derives orientation from the endpoints, flip changes
 * it, and setBounds rewrites the endpoints from the box through updateBounds2.
 */
package com.beldarex.doc;

import java.awt.Graphics2D;

public class PlainLine extends Shape2 {

	private static final int ORIENT_NORMAL = 0;
	private static final int ORIENT_FLIPPED_BOTH = 1;
	private static final int ORIENT_FLIPPED_H = 2;
	private static final int ORIENT_FLIPPED_V = 3;
	
	public int orientation = ORIENT_NORMAL;
	
	public PlainLine(Editor editor, Document2 document) {
		this(editor, new EllipseShape(document));
	}
	
	protected Shape2 copyModel() {
		return new PlainLine(context, (EllipseShape)model.clone());
	}

	public PlainLine(Editor editor, EllipseShape rule) {
		super(editor, rule);
		// Ties go to the first matching branch, so a horizontal line running right (startY ==
		// endY, startX <= endX) counts as normal. Example: start (10,50) and end (40,20) match
		// only the fourth test, giving ORIENT_FLIPPED_V.
		if (rule.startY <= rule.endY && rule.startX <= rule.endX) {
			orientation = ORIENT_NORMAL;
		} else if (rule.startY >= rule.endY && rule.startX >= rule.endX) {
			orientation = ORIENT_FLIPPED_BOTH;
		} else if (rule.startY <= rule.endY && rule.startX >= rule.endX) {
			orientation = ORIENT_FLIPPED_H;
		} else if (rule.startY >= rule.endY && rule.startX <= rule.endX) {
			orientation = ORIENT_FLIPPED_V;
		}
	}

	protected void updateBounds2() {
		EllipseShape rule = (EllipseShape)model;
		// Each case puts start and end on opposite corners of the box. With left 10, top 20, width
		// 30 and height 40, normal gives (10,20) to (40,60) and flipped-both gives (40,60) to
		// (10,20).
		if (orientation == ORIENT_NORMAL) {
			rule.startY = model.top;
			rule.startX = model.left;
			rule.endY = model.top + model.height;
			rule.endX = model.left + model.width;
		} else if (orientation == ORIENT_FLIPPED_BOTH) {
			rule.startY = model.top + model.height;
			rule.startX = model.left + model.width;
			rule.endY = model.top;
			rule.endX = model.left;
		} else if (orientation == ORIENT_FLIPPED_H) {
			rule.startY = model.top;
			rule.startX = model.left + model.width;
			rule.endY = model.top + model.height;
			rule.endX = model.left;
		} else {
			rule.startY = model.top + model.height;
			rule.startX = model.left;
			rule.endY = model.top;
			rule.endX = model.left + model.width;
		}
	}

	public void setBounds(int left, int top, int width, int height) {
		super.setBounds(left, top, width, height);
		// The endpoints follow the new box only while updatingBounds is false.
		if (!updatingBounds) {
			updateBounds2();
		}
	}

	public void flip(int leftRight, int topBottom) {
		// Only orientation changes here; the endpoints move at the next updateBounds2. Flipping
		// both axes swaps normal with flipped-both, and the two single flips with each other.
		if (leftRight < 0 && topBottom < 0) {
			if (orientation == ORIENT_NORMAL) orientation = ORIENT_FLIPPED_BOTH;
			else if (orientation == ORIENT_FLIPPED_BOTH) orientation = ORIENT_NORMAL;
			else if (orientation == ORIENT_FLIPPED_H) orientation = ORIENT_FLIPPED_V;
			else orientation = ORIENT_FLIPPED_H;
		} else 
		if (leftRight < 0) {
			if (orientation == ORIENT_NORMAL) orientation = ORIENT_FLIPPED_V;
			else if (orientation == ORIENT_FLIPPED_BOTH) orientation = ORIENT_FLIPPED_H;
			else if (orientation == ORIENT_FLIPPED_H) orientation = ORIENT_FLIPPED_BOTH;
			else orientation = ORIENT_NORMAL;
		} else 
		if (topBottom < 0) {
			if (orientation == ORIENT_NORMAL) orientation = ORIENT_FLIPPED_H;
			else if (orientation == ORIENT_FLIPPED_BOTH) orientation = ORIENT_FLIPPED_V;
			else if (orientation == ORIENT_FLIPPED_H) orientation = ORIENT_NORMAL;
			else orientation = ORIENT_FLIPPED_BOTH;
		}
	}
	
    public void setStrokeWidth(double width) {
    	super.setStrokeWidth(width);
    	// A line that is a back child of a Cursors parent makes that parent resync after the width
    	// changes.
    	if (getParent() instanceof Cursors && isBackChild()) {
    		((Cursors)getParent()).syncParagraph();
    	}
    	if (getParent() != null)
    		getParent().repaint();
    }
    
	protected void applyTransform(Graphics2D g2) {
		if (model.isVisible()) {
			super.applyTransform(g2);
		}
	}
}
