/*
 * Renders the current page scaled into the component with a 10-pixel margin, positions that page's
 * form item components over it and animates page changes with a timer that slides the page in from
 * the side. The shared scrollX, scrollY and sx, sy map page coordinates to component pixels for
 * painting, item layout and link hit tests. Changing page or document removes the old components
 * and lays out the new page's items.
 */
package com.hg.jpd;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JComponent;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.Timer;

/**
 * The slide view's page: one page at a time, fitted into the component, with its form items
 * laid over it. With animation on, a new page slides in unless its transition is "none".
 */
public class ItemContainer extends JComponent {

	public DocumentPanel controller;
	public JPopupMenu contextMenu;
	public JTextField pageNumberField;
	/**
	 * Where the page's origin lies in the component.
	 */
	public int scrollX, scrollY;
	private JpdDocument document;
	private int page = 0;
	private boolean animate = true, aspectRatio = true;
	private double sx = 1, sy = 1;
	private float progress = 1;
	private int direction = 1;
	private Timer timer;

	public ItemContainer(DocumentPanel controller) {
		this.controller = controller;
		setLayout(null);
		setFocusable(true);
		// Every 25 ms progress grows by 0.125, so a slide takes eight ticks, about 200 ms, and the
		// timer stops itself at 1.
		timer = new Timer(25, new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				progress = Math.min(1, progress + 0.125f);
				if (progress >= 1) {
					timer.stop();
				}
				repaint();
			}
		});
	}

	public void setDocument(JpdDocument document) {
		this.document = document;
		page = 0;
		progress = 1;
		showPage();
	}

	/**
	 * The page shown, 0-based.
	 */
	public int getPage() {
		return page;
	}

	/**
	 * Shows page number pageNo (1-based), kept within the document.
	 */
	public void goToPage(int pageNo) {
		if (document == null || document.pageCount == 0) {
			return;
		}
		// Example: in a 5-page document, 0 goes to the first page and 99 to the last.
		int p = Math.max(0, Math.min(document.pageCount - 1, pageNo - 1));
		if (p != page) {
			direction = p > page ? 1 : -1;
			page = p;
			// A first transition value of -2 skips the slide; direction decides which side the
			// page enters from.
			if (animate && document.getPage(p).transition[0] != -2) {
				progress = 0;
				timer.restart();
			}
			showPage();
		}
	}

	public void setAnimate(boolean animate) {
		this.animate = animate;
	}

	public void setAspectRatio(boolean aspectRatio) {
		this.aspectRatio = aspectRatio;
		doLayout();
		repaint();
	}

	private void showPage() {
		// Drops the previous page's components; doLayout then places the new page's items by
		// passing this container to Item.setLocation.
		removeAll();
		if (pageNumberField != null) {
			pageNumberField.setText(String.valueOf(page + 1));
		}
		doLayout();
		repaint();
	}

	/**
	 * Fits the page into the component and places the page's items over it.
	 */
	public void doLayout() {
		// A component of 20 pixels or less has no room after the margin, so layout waits until it
		// grows.
		if (document == null || document.pageCount == 0 || getWidth() <= 20 || getHeight() <= 20) {
			return;
		}
		sx = (getWidth() - 20) / (double) document.pageWidth;
		sy = (getHeight() - 20) / (double) document.pageHeight;
		if (aspectRatio) {
			sx = sy = Math.min(sx, sy);
		}
		// The int cast applies to the difference before halving. Example: a 620x440 component with
		// a 595x842 page gives sx = sy ≈ 0.499, scrollX = 323 / 2 = 161 and scrollY = 10.
		scrollX = (int) (getWidth() - document.pageWidth * sx) / 2;
		scrollY = (int) (getHeight() - document.pageHeight * sy) / 2;
		ArrayList items = document.getItems(page, true);
		for (int i = 0; i < items.size(); i++) {
			((Item) items.get(i)).setLocation(this, scrollX, scrollY, sx);
		}
	}

	/**
	 * The link under a point of the component: {command, shape}, or null.
	 */
	public Object[] getLinkAt(Point p) {
		if (document == null || document.pageCount == 0) {
			return null;
		}
		return document.getPage(page).getLinkAt((int) ((p.x - scrollX) / sx), (int) ((p.y - scrollY) / sy));
	}

	protected void paintComponent(Graphics g) {
		g.setColor(Color.DARK_GRAY);
		g.fillRect(0, 0, getWidth(), getHeight());
		if (document == null || document.pageCount == 0) {
			return;
		}
		Graphics2D g2 = (Graphics2D) g.create();
		// Offset by (1 - progress) widths: moving forward the page starts a full width to the
		// right and slides left, and moving back it comes from the left.
		g2.translate(scrollX + (int) ((1 - progress) * getWidth() * direction), scrollY);
		g2.setColor(Color.WHITE);
		// The white page is filled before scaling, so its size is in pixels, while the clip after
		// scaling is in page units.
		g2.fillRect(0, 0, (int) (document.pageWidth * sx), (int) (document.pageHeight * sy));
		g2.scale(sx, sy);
		g2.clipRect(0, 0, document.pageWidth, document.pageHeight);
		JpdDocument.applyDefaultHints(g2);
		if (document.getBackground() != null) {
			g2.drawImage(document.getBackground(), 0, 0, null);
		}
		document.getPage(page).paint(g2, false);
		g2.dispose();
	}
}
