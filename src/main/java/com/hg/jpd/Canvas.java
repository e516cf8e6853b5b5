/*
 * Holds an ARGB image for drawing over a page. Callers draw into it through getGraphics, then call
 * repaint to show the result through the viewer. The page paints the image with paint.
 */
package com.hg.jpd;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

/**
 * A transparent layer over one page that callers of JpdViewer.canvas(page) draw on in page
 * units; the page paints it over its content.
 */
public class Canvas {

	public JpdViewer viewer;
	private BufferedImage image;

	Canvas(int width, int height) {
		// Each side is at least 1 pixel, because BufferedImage rejects zero sizes.
		image = new BufferedImage(Math.max(width, 1), Math.max(height, 1), BufferedImage.TYPE_INT_ARGB);
	}

	public Graphics2D getGraphics() {
		// Every call makes a new Graphics2D with the document's default hints. The caller disposes
		// of it.
		Graphics2D g = image.createGraphics();
		JpdDocument.applyDefaultHints(g);
		return g;
	}

	/**
	 * Shows what was drawn so far.
	 */
	public void repaint() {
		// Before a viewer is attached, drawings are kept but not shown until the next repaint.
		if (viewer != null) {
			viewer.repaint();
		}
	}

	void paint(Graphics2D g) {
		// Drawn at 0,0 of the given graphics, so the page's transform places and scales it.
		g.drawImage(image, 0, 0, null);
	}
}
