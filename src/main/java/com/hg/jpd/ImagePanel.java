/*
 * Paints a form item's image and, in drawable mode, records freehand strokes. A press stores the
 * pen point, and each drag draws a round-capped two-pixel line from it to the mouse and moves the
 * point on. The stroke image and the painted picture share the public image field.
 */
package com.hg.jpd;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;

import javax.swing.JComponent;

/**
 * Shows the image of a form item: fitted into the panel, or at a fixed scale once one is set.
 * A drawable panel is a signature pad: dragging draws black lines into a white image of the
 * panel's size.
 */
public class ImagePanel extends JComponent {

	public BufferedImage image;
	private double scale = 0;
	private int lastX, lastY;

	public ImagePanel() {
		MouseAdapter pen = new MouseAdapter() {
			public void mousePressed(MouseEvent e) {
				lastX = e.getX();
				lastY = e.getY();
			}

			public void mouseDragged(MouseEvent e) {
				if (drawable && isEnabled()) {
					// A missing image, or one whose size differs from the panel, is replaced by a
					// fresh white one, so resizing the panel discards what was drawn.
					if (image == null || image.getWidth() != getWidth() || image.getHeight() != getHeight()) {
						image = new BufferedImage(Math.max(getWidth(), 1), Math.max(getHeight(), 1), BufferedImage.TYPE_INT_RGB);
						Graphics g = image.getGraphics();
						g.setColor(Color.WHITE);
						g.fillRect(0, 0, image.getWidth(), image.getHeight());
						g.dispose();
					}
					Graphics2D g = image.createGraphics();
					g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
					g.setColor(Color.BLACK);
					g.setStroke(new BasicStroke(2, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
					g.drawLine(lastX, lastY, e.getX(), e.getY());
					g.dispose();
					lastX = e.getX();
					lastY = e.getY();
					repaint();
				}
			}
		};
		addMouseListener(pen);
		addMouseMotionListener(pen);
	}

	private boolean drawable = false;

	public void setDrawable(boolean drawable) {
		this.drawable = drawable;
	}

	/**
	 * 0 fits the image into the panel keeping its proportions.
	 */
	public void setScale(double scale) {
		this.scale = scale;
		repaint();
	}

	protected void paintComponent(Graphics g) {
		if (isOpaque()) {
			g.setColor(getBackground());
			g.fillRect(0, 0, getWidth(), getHeight());
		}
		if (image != null) {
			double s = scale;
			// Drawable panels always draw at scale 1 from the corner, so strokes line up with
			// mouse coordinates; otherwise a scale of 0 or less fits. Example: a 200x100 image in
			// a 100x100 panel gives s = 0.5 and is drawn 100x50 at 0,25.
			if (s <= 0 || drawable) {
				s = drawable ? 1 : Math.min(getWidth() / (double) image.getWidth(), getHeight() / (double) image.getHeight());
			}
			int w = (int) (image.getWidth() * s), h = (int) (image.getHeight() * s);
			g.drawImage(image, drawable ? 0 : (getWidth() - w) / 2, drawable ? 0 : (getHeight() - h) / 2, w, h, null);
		}
	}
}
