/*
 * Paints one square of a size picker: white inside a 1-pixel margin, with a grey outline unless a
 * border has been set.
 */
package com.beldarex.doc;

import java.awt.Color;
import java.awt.Graphics;

import javax.swing.JComponent;

/**
 * One cell of the size pickers (rows by columns, column count): a white square, outlined in grey
 * while it has no border of its own (a picked cell gets one).
 */
public class GridCell extends JComponent {

	protected void paintComponent(Graphics g) {
		g.setColor(Color.WHITE);
		g.fillRect(1, 1, getWidth() - 2, getHeight() - 2);
		if (getBorder() == null) {
			g.setColor(Color.LIGHT_GRAY);
			// drawRect covers width plus 1 pixels, so width-3 starting at x 1 ends at width-2, the
			// same edge as the fill.
			g.drawRect(1, 1, getWidth() - 3, getHeight() - 3);
		}
	}
}
