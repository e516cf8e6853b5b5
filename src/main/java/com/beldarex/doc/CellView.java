/*
 * Wraps a TableCell in a view fixed in place, neither resizable nor movable, whose fill first
 * paints white inside the pad before the base fill.
 */
package com.beldarex.doc;

import java.awt.Color;
import java.awt.Graphics;

/**
 * The view of a table cell (TableCell) while it is edited: it lies over its place in the
 * TableView and holds the cell's paragraphs. Escape ends the editing.
 */
public class CellView extends Shape2 {
	public CellView(Editor context, TableCell model) {
		super(context, model);
		resizable = false;
		movable = false;
	}

	protected void paintFill(Graphics g) {
		// The cell covers the table's drawing of it.
		g.setColor(Color.WHITE);
		// E.g. a view 100 px wide with pad 4 paints 92 px from x = 4.
		g.fillRect(context.getPad(), context.getPad(), getWidth() - context.getPad() * 2, getHeight() - context.getPad() * 2);
		super.paintFill(g);
	}
}
