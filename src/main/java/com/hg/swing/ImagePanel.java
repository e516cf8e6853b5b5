/*
 * Draws image at the top-left corner and asks layouts for exactly its pixel size, so it scrolls at
 * full size inside a scroll pane. With no image it is empty and zero-sized. Assigning image
 * repaints nothing by itself.
 */
package com.hg.swing;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.image.BufferedImage;

import javax.swing.JComponent;

/**
 * Paints an image at its own size.
 */
public class ImagePanel extends JComponent {

	public BufferedImage image;

	public Dimension getPreferredSize() {
		return image == null ? new Dimension(0, 0) : new Dimension(image.getWidth(), image.getHeight());
	}

	protected void paintComponent(Graphics g) {
		if (image != null) {
			g.drawImage(image, 0, 0, null);
		}
	}
}
