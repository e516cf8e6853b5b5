/*
 * Provides the editing page of a document panel: three hidden, fixed-size views for the document's
 * back, body and front layers, plus helpers for the ruler, page painting, the body frame and the
 * page size. Every helper reads the page layout from the document on each call, so size or margin
 * changes show on the next paint. Page units are turned into pixels with the editor's toPixels,
 * and the page is offset by 28 pixels, the ruler's height, in placeView and the decorator.
 */
package com.beldarex.doc;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;

import javax.swing.JComponent;

/**
 * The page of a document panel (DocumentPanel): the views of the document's layers, the back
 * (headerView), the body (bodyView) and the front (footerView), a ruler, and the painting of the
 * page around the element edited in it.
 */
public class EditorPane extends Cursors {
	public final Editor docEditor;
	public final Document2 document;
	public final Shape2 headerView;
	public final Shape2 bodyView;
	public final Shape2 footerView;
	public final Ruler ruler = new Ruler();
	public final LayerPainter layerPainter = new LayerPainter();
	public final PageDecorator pageDecorator = new PageDecorator();
	public final PageSetup pageSetup = new PageSetup();

	public EditorPane(Editor editor, Document2 doc) {
		super(editor);
		docEditor = editor;
		document = doc;
		marquee = new SelectionBox(this, false);
		// Each layer gets its own view from Shape2.create; all three start hidden and not
		// resizable.
		headerView = layerView(doc.back);
		bodyView = layerView(doc.body);
		footerView = layerView(doc.front);
	}

	private Shape2 layerView(PropertyMap layer) {
		Shape2 view = Shape2.create(docEditor, layer);
		view.resizable = false;
		view.setVisible(false);
		return view;
	}

	/**
	 * Returns the panel's own document instead of creating one, so models built through it belong
	 * to this document.
	 */
	public Document2 newDocumentModel() {
		return document;
	}

	/** Places a layer view on the page below and right of the 28-pixel ruler band. */
	public void placeView(Cursors view) {
		PageLayout pl = document.getPageLayout();
		int pad = docEditor.getPad();
		// The view is shifted up and left by the pad so its content starts at the 28-pixel band,
		// and its size adds the pad on both sides. With pad 4 the view sits at 24,24 and is 8
		// pixels wider and taller than the page.
		int x = 28 - pad, y = 28 - pad, w = pl.width, h = pl.height;
		view.setBounds(x, y, docEditor.toPixels((double) w) + pad * 2, docEditor.toPixels((double) h) + pad * 2);
	}

	/**
	 * The page size and margins of the panel. The body layer stands in page coordinates, as the
	 * pages, exports and print paint it, so the panel's page has no margins.
	 */
	public class PageSetup {
		public PageLayout getPageSize() {
			// The layout is copied through toMap and load, so zeroing the margins leaves the
			// document's own layout untouched.
			PageLayout page = new PageLayout(document);
			page.load(document.getPageLayout().toMap());
			page.setMargin(0);
			return page;
		}
	}

	/** Paints the page under and over the edited element, from the page's top-left corner. */
	public class LayerPainter {
		public void paintBackground(Graphics2D g, int x, int y) {
			PageLayout pl = document.getPageLayout();
			int w = docEditor.toPixels((double) pl.width), h = docEditor.toPixels((double) pl.height);
			g.setColor(Color.GRAY);
			// The gray rectangle is drawn first, 3 pixels right and down, then the white page over
			// it, leaving a 3-pixel shadow on the right and bottom.
			g.fillRect(x + 3, y + 3, w, h);
			g.setColor(Color.WHITE);
			g.fillRect(x, y, w, h);
		}

		public void paintForeground(Graphics2D g, int x, int y) {
			PageLayout pl = document.getPageLayout();
			g.setColor(Color.LIGHT_GRAY);
			g.drawRect(x, y, docEditor.toPixels((double) pl.width), docEditor.toPixels((double) pl.height));
		}

		/** Corner marks at the page body. */
		public void paintMarks(Graphics2D g, int x, int y) {
			PageLayout pl = document.getPageLayout();
			// The body rectangle starts at the origin with the content size; the graphics copy is
			// moved to the top-left margin and one pixel larger, so marks on the body's right and
			// bottom edges are still drawn.
			Rectangle body = new Rectangle(0, 0, docEditor.toPixels((double) pl.getContentWidth()), docEditor.toPixels((double) pl.getContentHeight()));
			Shape2.paintCornerMarks((Graphics2D) g.create(x + docEditor.toPixels((double) pl.leftMargin), y + docEditor.toPixels((double) pl.topMargin),
					body.width + 1, body.height + 1), body, docEditor.getPad());
		}
	}

	/** Frames the page body while a layer (back or front) is edited. */
	public class PageDecorator {
		public void drawOn(Graphics2D g) {
			PageLayout pl = document.getPageLayout();
			g.setColor(Color.BLUE);
			// A dashed one-pixel line, drawn from the same 28-pixel offset as the page, frames the
			// content area inside the margins.
			g.setStroke(new BasicStroke(1f, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_BEVEL, 0, new float[] { 4f }, 0));
			g.drawRect(28 + docEditor.toPixels((double) pl.leftMargin), 28 + docEditor.toPixels((double) pl.topMargin),
					docEditor.toPixels((double) pl.getContentWidth()), docEditor.toPixels((double) pl.getContentHeight()));
		}
	}

	/** The horizontal ruler: a tick every 10 units, numbered every 100. */
	public class Ruler extends JComponent {
		public Dimension getPreferredSize() {
			// The ruler is as wide as the page in pixels and 28 high, the band the page views are
			// offset by.
			return new Dimension(docEditor.toPixels((double) document.getPageLayout().width), 28);
		}

		protected void paintComponent(Graphics g) {
			g.setColor(new Color(240, 240, 240));
			g.fillRect(0, 0, getWidth(), getHeight());
			g.setColor(Color.DARK_GRAY);
			g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 9));
			// Ticks every 10 units: 12 pixels tall with a label every 100, 5 pixels otherwise. A
			// page 210 wide gets ticks at 0 to 210 and labels 0, 100 and 200.
			for (int u = 0; u <= document.getPageLayout().width; u += 10) {
				int x = docEditor.toPixels((double) u);
				g.drawLine(x, getHeight() - (u % 100 == 0 ? 12 : 5), x, getHeight());
				if (u % 100 == 0)
					g.drawString(String.valueOf(u), x + 2, 10);
			}
		}
	}
}
