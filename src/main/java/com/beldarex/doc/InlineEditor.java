/*
 * A thin caret component whose timer flips its visibility every 500 ms and repaints only the
 * caret's own area in its parent; moving it makes it visible at once.
 */
package com.beldarex.doc;

import java.awt.Color;
import java.awt.Graphics;

import javax.swing.JComponent;
import javax.swing.Timer;

/**
 * The caret: one component owned by the main window and moved into the view being edited, at the
 * caret's place and height; it blinks while it is in a view.
 */
public class InlineEditor extends JComponent {
	private boolean on = true;
	private final Timer timer = new Timer(500, e -> {
		on = !on;
		// Without a parent nothing is repainted, but the blink state still flips.
		if (getParent() != null)
			getParent().repaint(getX(), getY(), getWidth(), getHeight());
	});

	public InlineEditor() {
		setFocusable(false);
		setOpaque(false);
		timer.start();
	}

	public void setBounds(int x, int y, int width, int height) {
		// Reset so the caret shows immediately after each move instead of waiting out a blink.
		on = true;
		super.setBounds(x, y, width, height);
	}

	protected void paintComponent(Graphics g) {
		if (on) {
			g.setColor(Color.BLACK);
			// The bar is 1 or 2 pixels wide, however wide the bounds it is given.
			g.fillRect(0, 0, Math.max(1, Math.min(2, getWidth())), getHeight());
		}
	}
}
