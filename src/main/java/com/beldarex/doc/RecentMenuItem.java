/*
 * A menu entry for a recent list that draws a small cross at its right end and turns clicks on the
 * cross into a delete event instead of the item's action.
 */
package com.beldarex.doc;

import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;

import javax.swing.JMenuItem;

/**
 * An entry of a recent list: the text with the full entry as tooltip, and a delete mark at its
 * right end. A click on the mark calls the delete listener (the item's name is its index),
 * elsewhere the item's action listeners.
 */
public class RecentMenuItem extends JMenuItem {

	static final int MARK = 16;
	private ActionListener deleteListener;

	public RecentMenuItem(String text, int index, ActionListener deleteListener) {
		// Long text keeps its end: a 100-character path shows "..." and its last 57 characters, 60
		// characters in all.
		super(text.length() > 60 ? "..." + text.substring(text.length() - 57) : text);
		setToolTipText(text);
		// The name carries the index, so the delete listener can tell which entry to drop.
		setName(String.valueOf(index));
		this.deleteListener = deleteListener;
	}

	protected void processMouseEvent(MouseEvent e) {
		// Presses and releases on the mark are consumed so the item's action never fires there;
		// only the release sends "delete".
		if (e.getX() >= getWidth() - MARK && deleteListener != null) {
			if (e.getID() == MouseEvent.MOUSE_RELEASED)
				deleteListener.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "delete"));
			e.consume();
			return;
		}
		super.processMouseEvent(e);
	}

	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		// An 8-pixel cross, 4 pixels into the mark and centred on the item's height, in the text
		// colour.
		int x = getWidth() - MARK + 4, y = getHeight() / 2 - 4;
		g.setColor(getForeground());
		g.drawLine(x, y, x + 7, y + 7);
		g.drawLine(x, y + 7, x + 7, y);
	}
}
