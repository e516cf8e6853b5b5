/*
 * Base of the viewer's document views. It holds the viewer, its document list and the current
 * document, plus the toolbar and the frame the subclasses fill in. It keeps the frame title in
 * step with the document, whichever of setDocument and setFrame is called first. The two
 * visibility flags are mirrored into their check-box menu items. A static helper paints link
 * highlights for subclasses.
 */
package com.hg.jpd;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.util.ArrayList;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JToolBar;

/**
 * A way of showing the viewer's current document (ClassicView: scrolled page grid;
 * DocumentPanel: slides). The viewer lays out its toolbar and its view; the two menu items switch
 * the toolbar and the navigator.
 */
public abstract class ViewPanel extends JPanel {

	protected JpdViewer viewer;
	protected ArrayList documents;
	protected JpdDocument document;
	protected JToolBar toolBar;
	protected JFrame frame;
	/**
	 * Its initial selection (true) matches barVisible; the setters keep item and flag together.
	 */
	protected JCheckBoxMenuItem secondViewItem = new JCheckBoxMenuItem(Resource.getString("jpd.ShowToolBar"), true);
	/**
	 * Starts unselected to match navVisible.
	 */
	protected JCheckBoxMenuItem thirdViewItem = new JCheckBoxMenuItem(Resource.getString("jpd.ShowNavigator"), false);
	private boolean barVisible = true;
	private boolean navVisible = false;

	public ViewPanel(JpdViewer viewer, ArrayList documents) {
		this.viewer = viewer;
		this.documents = documents;
	}

	/**
	 * The component the viewer shows the pages in.
	 */
	public abstract JComponent getView();

	/**
	 * Shows page (0-based) at x, y in page units.
	 */
	public abstract void goToPage(int page, int x, int y);

	/**
	 * Retitles the frame only if one is already set; setFrame covers the opposite call order.
	 */
	public void setDocument(JpdDocument document) {
		this.document = document;
		if (frame != null) {
			frame.setTitle(getTitle());
		}
	}

	/**
	 * {page, x, y} of what is shown; the base shows the top of the first page.
	 */
	public int[] getSelectedPosition() {
		// Three zeros: page 0 at x 0, y 0.
		return new int[3];
	}

	public JToolBar getToolBar() {
		return toolBar;
	}

	protected void addToolBarSeparator() {
		// toolBar must have been created by the subclass first.
		toolBar.addSeparator();
	}

	public boolean isBarVisible() {
		return barVisible;
	}

	/**
	 * Records the state and updates the menu item only; showing or hiding the bar is left to the
	 * caller.
	 */
	public void setBarVisible(boolean visible) {
		barVisible = visible;
		secondViewItem.setSelected(visible);
	}

	public boolean isNavVisible() {
		return navVisible;
	}

	public void setNavVisible(boolean visible) {
		navVisible = visible;
		thirdViewItem.setSelected(visible);
	}

	/**
	 * The frame the viewer runs in; it takes the document's title.
	 */
	public void setFrame(JFrame frame) {
		this.frame = frame;
		if (frame != null && document != null) {
			frame.setTitle(getTitle());
		}
	}

	public String getTitle() {
		// With no document or an empty title, the window is named after the viewer.
		return document == null || document.title.length() == 0 ? Resource.getString("jpd.JPDViewer") : document.title;
	}

	/**
	 * Marks a link area: the shape in page units, scaled and placed at the page's origin.
	 */
	public static void drawLinkHighlight(Graphics2D g, Shape shape, Point origin, double sx, double sy) {
		// Translating first and then scaling maps a page point (px, py) to (origin.x + px*sx,
		// origin.y + py*sy); for example (10, 20) with scale 2 at origin (100, 50) lands on (120,
		// 90).
		AffineTransform t = AffineTransform.getTranslateInstance(origin.x, origin.y);
		t.scale(sx, sy);
		Shape s = t.createTransformedShape(shape);
		// Works on a copy so the caller's composite and color are untouched.
		Graphics2D g2 = (Graphics2D) g.create();
		g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.25f));
		g2.setColor(Color.BLUE);
		g2.fill(s);
		// The fill is 25% opaque blue, then the outline is drawn fully opaque over it.
		g2.setComposite(AlphaComposite.SrcOver);
		g2.draw(s);
		g2.dispose();
	}
}
