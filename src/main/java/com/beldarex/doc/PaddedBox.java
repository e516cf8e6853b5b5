/*
 * Cursors-based page view that keeps a Document2 and its view objects in step. setDocument builds
 * ChildLayer paragraphs from the blocks and Shape2 floats from the elements, and getDocument
 * writes them back into the same Document2. Layout runs through relayout, after which placePages
 * shifts each page's lines down by the page top and top margin and resizes the view to the page
 * count. Painting fills the page backgrounds with their back and body layers, then draws the
 * floats and text across the view, then the front layers on top. Page marks are PropertyMaps that
 * setMark puts into a layer by name; it then resets pageShape, repaints and reports a change.
 */
package com.beldarex.doc;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;

/**
 * The page view of the main window: the document's paragraphs flowing over its pages (broken at
 * the page body's height and at page breaks), its floating elements placed on the pages, and its
 * back, body and front layers drawn on every page. Its marks (logo, title, watermark, page
 * number, barcode) are named elements of those layers.
 */
public class PaddedBox extends Cursors {
	/** The view of the page body layer: the properties of the page itself. */
	public Shape2 pageShape;
	/**
	 * The model shown; getDocument and every layer or mark setter change this object in place
	 * instead of replacing it.
	 */
	protected Document2 document;

	public PaddedBox(Editor context, Document2 doc) {
		super(context);
		document = doc;
		initUi();
		setDocument(doc);
	}

	public Document2 newDocumentModel() {
		return document;
	}

	/** Shows the document: one paragraph for each block, a float for each element. */
	public void setDocument(Document2 doc) {
		document = doc;
		// Every view object and caret is dropped first, so no row or item index from the previous
		// document survives.
		removeAll();
		floatShapes.clear();
		backShapes.clear();
		paragraphs.clear();
		lines.clear();
		selection.start = new Caret();
		selection.end = new Caret();
		caret = new Caret();
		dragAnchor = new Caret();
		pageShape = new Shape2(context, doc.body);
		for (int i = 0; i < doc.blocks.size(); i++) {
			ChildLayer paragraph = new ChildLayer(context, (Block) doc.blocks.get(i));
			paragraphs.add(paragraph);
			for (int j = 0; j < paragraph.items.size(); j++)
				if (paragraph.items.get(j) instanceof Shape2)
					addBackShape((Shape2) paragraph.items.get(j));
		}
		// A document without blocks still gets one paragraph holding an empty TextStyle, so there
		// is a line for the caret.
		if (paragraphs.size() == 0) {
			ChildLayer paragraph = new ChildLayer(context, doc);
			paragraph.items.add(new TextStyle(paragraph));
			paragraphs.add(paragraph);
		}
		for (int i = 0; i < doc.shapes.size(); i++) {
			// Elements for which Shape2.create returns null get no float; since getDocument
			// refills shapes only from the floats, they are gone after the next write-back.
			Shape2 shape = Shape2.create(context, (PropertyMap) doc.shapes.get(i));
			if (shape != null)
				addFloat(shape);
		}
		refreshLayout();
	}

	/** The document as the view holds it: its blocks and elements written back from the view. */
	public Document2 getDocument() {
		ArrayList blocks = new ArrayList();
		for (int i = 0; i < paragraphs.size(); i++)
			blocks.add(((ChildLayer) paragraphs.get(i)).toBox());
		document.blocks.clear();
		document.blocks.addAll(blocks);
		document.shapes.clear();
		for (int i = 0; i < floatShapes.size(); i++)
			document.shapes.add(((Shape2) floatShapes.get(i)).syncModel());
		return document;
	}

	/** The document the page belongs to, written back from the view. */
	public Document2 getRootDocument() {
		return getDocument();
	}

	/** A copy of the document, apart from the view. */
	public Document2 copyDocument() {
		try {
			// Writes the view back, then makes an XML round trip through KeywordBuilder; source is
			// set from the held document after parsing, and any failure is rethrown as
			// IllegalStateException.
			Document2 copy = KeywordBuilder.parse(KeywordBuilder.toXml(getDocument()).getRootElement());
			copy.source = document.source;
			return copy;
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** Inserts the paragraphs and elements of doc at the caret. */
	public void insertDocument(Document2 doc) {
		PropertyMap box = new PropertyMap(doc);
		box.children.addAll(doc.blocks);
		box.children.addAll(doc.shapes);
		// The blocks and elements of doc go into one PropertyMap, which is wrapped for the held
		// document and pasted as a single Shape2 at the caret point.
		pasteShape(new Shape2(context, (PropertyMap) com.hg.doc.HeadingUtil.wrapElement(document, box)), getCaretPoint());
		context.changed();
	}

	/** References to parameter oldKey ("${oldKey}") in the text and elements become newKey. */
	public void renameParam(String oldKey, String newKey, int time) {
		// Only the "${...}" form is replaced: renaming "a" to "b" turns "${a}" into "${b}", with
		// time passed on to replaceText.
		replaceText("${" + oldKey + "}", "${" + newKey + "}", time);
		context.changed();
	}

	public void addPageShape(Shape2 shape) {
		addFloat(shape);
		context.changed();
	}

	public PageLayout getPageLayout() {
		return document.getPageLayout();
	}

	public void applyPageLayout(PageLayout layout) {
		document.setPageLayout(layout);
		refreshLayout();
		context.changed();
	}

	/** The XML data of doc becomes the document's data. */
	public void setXData(Document2 doc) {
		document.xdata = doc.xdata;
		document.xdataUrl = doc.xdataUrl;
		context.changed();
	}

	/** The content of doc becomes the back (or front) layer of the pages. */
	public void setLayer(Document2 doc, boolean back) {
		PropertyMap layer = back ? document.back : document.front;
		// The layer is emptied first, then refilled with doc's blocks followed by its elements,
		// each wrapped for the held document.
		layer.children.clear();
		for (int i = 0; i < doc.blocks.size(); i++)
			layer.children.add(com.hg.doc.HeadingUtil.wrapElement(document, (ContentNode) doc.blocks.get(i)));
		for (int i = 0; i < doc.shapes.size(); i++)
			layer.children.add(com.hg.doc.HeadingUtil.wrapElement(document, (ContentNode) doc.shapes.get(i)));
		repaint();
		context.changed();
	}

	// ---- pages

	int pageWidth() {
		return context.toPixels((double) document.getPageLayout().width);
	}

	int pageHeight() {
		return context.toPixels((double) document.getPageLayout().height);
	}

	/** Top of page i in the view. */
	int pageTop(int i) {
		// Pages are stacked with no gap: with 1000-pixel pages, page 2 starts at 2000.
		return i * pageHeight();
	}

	/** Keys that leave an element's text at its end or start put the caret after or before the element. */
	protected void onRightEdge() {
		leaveChild(1);
	}

	protected void onBottomEdge() {
		leaveChild(1);
	}

	protected void onLeftEdge() {
		leaveChild(0);
	}

	protected void onTopEdge() {
		leaveChild(0);
	}

	/** The caret goes to the side of the inline element that holds the inline editor. */
	private void leaveChild(int side) {
		for (int i = 0; i < lines.size(); i++) {
			// Finds the line that holds the inline editor's parent, and changes nothing if no line
			// holds it; copying the caret into dragAnchor leaves no selection.
			int k = ((TextLine) lines.get(i)).items.indexOf(context.getInlineEditor().getParent());
			if (k >= 0) {
				caret = new Caret(i, k, side);
				dragAnchor.copyFrom(caret);
				requestFocus();
				updateEditor();
				repaint();
				return;
			}
		}
	}

	/** PageUp and PageDown move the caret one visible height up or down, keeping its x. */
	protected void onPageUp(KeyEvent e) {
		moveCaretBy(-getVisibleRect().height, e.isShiftDown());
	}

	protected void onPageDown(KeyEvent e) {
		moveCaretBy(getVisibleRect().height, e.isShiftDown());
	}

	/** The caret goes to the line dy below (above for a negative dy) its point and is scrolled into view. */
	private void moveCaretBy(int dy, boolean shift) {
		Point at = getCaretPoint();
		caret = getCaretAt(new Point(at.x, at.y + dy));
		TextLine line = (TextLine) lines.get(caret.row);
		// getCaretAt adds up whole-pixel character widths, so in text it can land right of x
		while (caret.charOffset > 0 && line.items.get(caret.item) instanceof TextStyle && getCaretPoint().x > at.x)
			caret.charOffset--;
		if (!shift)
			dragAnchor.copyFrom(caret);
		setSelection(caret, dragAnchor);
		updateEditor();
		scrollRectToVisible(new Rectangle(getCaretPoint().x, line.y, 2, line.height));
		repaint();
	}

	public int getPageCount() {
		// At least one page, and more when the lines span more pages or a float starts lower: with
		// 1000-pixel pages, a float at y 2500 needs 2500 / 1000 + 1 = 3 pages. Math.max(1, ...)
		// keeps a zero page height from dividing by zero.
		int count = Math.max(1, lineStarts.size());
		for (int i = 0; i < floatShapes.size(); i++) {
			Shape2 s = (Shape2) floatShapes.get(i);
			count = Math.max(count, s.getY() / Math.max(1, pageHeight()) + 1);
		}
		return count;
	}

	protected int getLeftInset() {
		return context.toPixels((double) document.getPageLayout().leftMargin);
	}

	protected int getContentWidth() {
		return context.toPixels((double) document.getPageLayout().getContentWidth());
	}

	protected int getColumnLimit() {
		return Math.max(context.toPixels(40.0), context.toPixels((double) document.getPageLayout().getContentHeight()));
	}

	protected int getContentHeight() {
		// The flow has no height limit; the view's height comes from the page count in
		// getPreferredSize.
		return Integer.MAX_VALUE;
	}

	/** Elements drawn, dropped or pasted on a page float where they are put (a FlowDoc takes them into the text). */
	protected boolean allowsEditing() {
		return false;
	}

	protected void relayout() {
		// A width under 40 pixels skips both layout and page placement.
		if (getWidth() < 40)
			return;
		super.relayout();
		placePages();
	}

	protected void relayoutParagraph(ChildLayer childLayer) {
		super.relayoutParagraph(childLayer);
		placePages();
	}

	/** Moves the lines of each page (placed from 0 by the paged layout) onto their page. */
	private void placePages() {
		// Each lineStarts entry holds a page's first (x) and last (y) line index; with 1000-pixel
		// pages and a 50-pixel top margin, the lines of page 1 move down by 1050.
		int top = context.toPixels((double) document.getPageLayout().topMargin);
		for (int p = 0; p < lineStarts.size(); p++) {
			Point range = (Point) lineStarts.get(p);
			for (int i = range.x; i <= range.y && i < lines.size(); i++)
				((TextLine) lines.get(i)).y += pageTop(p) + top;
		}
		Dimension size = getPreferredSize();
		if (size.height != getHeight() || size.width != getWidth()) {
			setSize(size);
			revalidate();
		}
		repaint();
	}

	protected TextLine getRowAt(Point point) {
		// Returns the first line whose bottom is below point.y. A point in a gap between lines,
		// such as a page margin, gets the line before the gap; a point past the last line gets the
		// last line; no lines gives null.
		TextLine result = null;
		for (int i = 0; i < lines.size(); i++) {
			TextLine line = (TextLine) lines.get(i);
			if (result != null && line.y > point.y)
				break;
			result = line;
			if (point.y < line.y + line.height)
				break;
		}
		return result;
	}

	public Dimension getPreferredSize() {
		return new Dimension(pageWidth(), pageTop(getPageCount()));
	}

	/** Lays the view out again for the page size and zoom. */
	public void refreshLayout() {
		// The height is at least one page; pageShape, the back shapes and the floats are refreshed
		// before the lines are laid out again.
		setSize(pageWidth(), Math.max(getHeight(), pageHeight()));
		pageShape.refreshLayout();
		for (int i = 0; i < backShapes.size(); i++)
			((Shape2) backShapes.get(i)).refreshLayout();
		for (int i = 0; i < floatShapes.size(); i++)
			((Shape2) floatShapes.get(i)).refreshLayout();
		relayout();
	}

	// ---- painting

	protected void paintComponent(Graphics g) {
		Graphics2D g2 = (Graphics2D) g.create();
		PageLayout pl = document.getPageLayout();
		double zoom = context.getZoom();
		int w = pageWidth(), h = pageHeight();
		g2.setColor(Color.GRAY);
		g2.fillRect(0, 0, getWidth(), getHeight());
		// First pass: each page's background with a 3-pixel grey band across the join to the page
		// above, then its back and body layers in page units scaled by zoom, then the dashed
		// content area and the grid.
		for (int p = 0; p < getPageCount(); p++) {
			int y = pageTop(p);
			g2.setColor(Color.WHITE);
			g2.fillRect(0, y, w, h);
			if (p > 0) {
				g2.setColor(Color.GRAY);
				g2.fillRect(0, y - 1, w, 3);
			}
			Graphics2D page = (Graphics2D) g2.create(0, y, w, h);
			page.scale(zoom, zoom);
			// pageNo is set to the 1-based number of the page before its layers paint, since the
			// same layer objects serve every page.
			document.pageNo = p + 1;
			paintLayer(page, document.back, 0, 0, pl.width, pl.height);
			paintLayer(page, document.body, 0, 0, pl.width, pl.height);
			page.dispose();
			g2.setColor(Color.LIGHT_GRAY);
			g2.setStroke(new BasicStroke(1f, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_BEVEL, 0, new float[] { 2f }, 0));
			g2.drawRect(getLeftInset(), y + context.toPixels((double) pl.topMargin), getContentWidth(), context.toPixels((double) pl.getContentHeight()));
			if (context.isGridVisible())
				paintGrid(g2, y, w, h);
		}
		// Stacking order: bottom-layer floats, then the text lines, then the other floats; a
		// second pass then paints the front layer of every page above them all.
		paintFloats(g2, true);
		paintLines(g2);
		paintFloats(g2, false);
		for (int p = 0; p < getPageCount(); p++) {
			Graphics2D page = (Graphics2D) g2.create(0, pageTop(p), w, h);
			page.scale(zoom, zoom);
			document.pageNo = p + 1;
			paintLayer(page, document.front, 0, 0, pl.width, pl.height);
			page.dispose();
		}
		g2.dispose();
	}

	private void paintGrid(Graphics2D g, int top, int w, int h) {
		int step = Math.max(4, (int) Math.round(context.getGridSize()));
		g.setColor(new Color(200, 200, 220));
		for (int x = 0; x < w; x += step)
			for (int y = 0; y < h; y += step)
				g.fillRect(x, top + y, 1, 1);
	}

	private static void paintLayer(Graphics2D g, PropertyMap layer, int x, int y, int w, int h) {
		// A missing layer, or one with no children and no fill, is skipped. Otherwise the layer is
		// sized to the page before painting, and a RuntimeException is drawn by ErrorPainter
		// instead of ending the paint.
		if (layer == null || layer.children.size() == 0 && layer.fillColor == null)
			return;
		layer.width = w;
		layer.height = h;
		try {
			DocPrep.paintBox(g, layer, x, y);
		} catch (RuntimeException e) {
			ErrorPainter.paintError(g, e);
		}
	}

	/** The floats of the bottom layer (behind the text) or the others. */
	private void paintFloats(Graphics2D g, boolean bottom) {
		for (int i = 0; i < floatShapes.size(); i++) {
			Shape2 s = (Shape2) floatShapes.get(i);
			if (s.isVisible() && s.isBottomLayer() == bottom)
				s.print(g.create(s.getX(), s.getY(), s.getWidth(), s.getHeight()));
		}
	}

	// ---- page marks: named elements of the layers

	/** Replaces the element named name in the layer by box (removes it for null). */
	private void setMark(PropertyMap layer, String name, PropertyMap box) {
		// Runs backwards so that removals keep the remaining indexes valid; every child with the
		// name is removed, duplicates included.
		for (int i = layer.children.size() - 1; i >= 0; i--)
			if (layer.children.get(i) instanceof PropertyMap && name.equals(((PropertyMap) layer.children.get(i)).name))
				layer.children.remove(i);
		// A null box only removes. Text, image and path watermarks share the name "watermark", and
		// page number and page progress share "page", so each one replaces the other.
		if (box != null) {
			box.name = name;
			box.parent = layer;
			layer.children.add(box);
		}
		// View > Edit content edits the body layer through its view, which then shows the mark
		pageShape.setModel(document.body);
		repaint();
		context.changed();
	}

	/** A text element of the layer's width, one line high, with the text aligned. */
	private PropertyMap textMark(String text, String align, int left, int top, int width) {
		PropertyMap box = new PropertyMap(document);
		box.color = null;
		box.setString(text);
		box.left = left;
		box.top = top;
		box.width = width;
		box.height = 24;
		((Block) box.children.get(0)).align = align;
		return box;
	}

	private PropertyMap centered(PropertyMap box, int width, int height) {
		PageLayout pl = document.getPageLayout();
		box.width = width;
		box.height = height;
		// In page units: a 400 by 96 box on a 600 by 800 page gets left 100 and top 352.
		box.left = (pl.width - width) / 2;
		box.top = (pl.height - height) / 2;
		box.color = null;
		return box;
	}

	public void setLogo(String path) {
		ImageBox logo = null;
		if (path.length() > 0) {
			PageLayout pl = document.getPageLayout();
			logo = new ImageBox(document);
			logo.src = path;
			logo.color = null;
			// Half the top margin but at least 16 high, twice as wide, and centred in the top
			// margin: a top margin of 60 gives a logo 30 high and 60 wide at top 15.
			logo.height = Math.max(16, pl.topMargin / 2);
			logo.width = logo.height * 2;
			logo.left = pl.leftMargin;
			logo.top = (pl.topMargin - logo.height) / 2;
		}
		setMark(document.back, "logo", logo);
	}

	/** The logo drawn from the paths of an SVG file. */
	public void setVectorLogo(String path) {
		Canvas logo = null;
		if (path.length() > 0) {
			PageLayout pl = document.getPageLayout();
			logo = new Canvas(document);
			try {
				SimpleSvgRenderer svg = new SimpleSvgRenderer();
				svg.setText(Files.readString(Path.of(path)));
				logo.path = ShapePaths.toSvgString(svg.paths());
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
			logo.height = Math.max(16, pl.topMargin / 2);
			logo.width = logo.height;
			logo.left = pl.leftMargin;
			logo.top = (pl.topMargin - logo.height) / 2;
			logo.fillColor = Color.BLACK;
			logo.color = null;
		}
		setMark(document.back, "logo", logo);
	}

	/** The title above the body: the document's title, else the heading of the page. */
	public void setTitleAlign(String align) {
		PageLayout pl = document.getPageLayout();
		String title = document.getProperty("title");
		// Sits 32 units above the body but never above 0, across the content width; an empty align
		// removes the title.
		PropertyMap box = align.length() == 0 ? null
				: textMark(title.length() > 0 ? title : "$[heading]", align, pl.leftMargin, Math.max(0, pl.topMargin - 32), pl.getContentWidth());
		setMark(document.back, "title", box);
	}

	public void setWatermark(String text) {
		Sketch mark = null;
		if (text.length() > 0) {
			mark = (Sketch) centered(new Sketch(document), document.getPageLayout().width * 2 / 3, 96);
			mark.text = text;
			mark.fillColor = new Color(220, 220, 220);
			mark.rotate = 330;
		}
		setMark(document.back, "watermark", mark);
	}

	public void setWatermarkImage(String path) {
		// The box is built even for an empty path, but then null is passed and the watermark is
		// removed.
		ImageBox mark = (ImageBox) centered(new ImageBox(document), document.getPageLayout().width / 2, document.getPageLayout().width / 2);
		mark.src = path;
		setMark(document.back, "watermark", path.length() > 0 ? mark : null);
	}

	/** A path as the watermark; withPageNumber puts the page number in it. */
	public void setWatermarkPath(String path, boolean withPageNumber) {
		Canvas mark = (Canvas) centered(new Canvas(document), document.getPageLayout().width / 2, document.getPageLayout().width / 2);
		mark.path = path;
		mark.fillColor = new Color(230, 230, 230);
		if (withPageNumber)
			mark.setString("$[page]");
		setMark(document.back, "watermark", path.length() > 0 ? mark : null);
	}

	public void setPageWatermark() {
		setWatermark("$[page]");
	}

	/** The page number text at the bottom of the page, centred; "" removes it. */
	public void setPageNumber(String value) {
		PageLayout pl = document.getPageLayout();
		// 240 units wide, centred, 8 below the bottom margin line: on a 600 by 800 page with
		// bottom margin 50, it sits at left 180, top 758.
		PropertyMap box = value.length() == 0 ? null
				: textMark(value, "center", (pl.width - 240) / 2, pl.height - pl.bottomMargin + 8, 240);
		setMark(document.body, "page", box);
	}

	/** The page progress, page of pages, at the right of the page bottom. */
	public void setPageProgress() {
		PageLayout pl = document.getPageLayout();
		setMark(document.body, "page", textMark("$[page]/$[pages]", "right", pl.leftMargin, pl.height - pl.bottomMargin + 8, pl.getContentWidth()));
	}

	/**
	 * A QR code of text at a position of the page (lefttop, topcenter ... rightbottom); an empty
	 * position or text removes it.
	 */
	public void setProperty(String position, String text) {
		BarcodeElement code = null;
		if (position.length() > 0 && text.length() > 0) {
			PageLayout pl = document.getPageLayout();
			code = new BarcodeElement(document);
			code.barcodeType = "QRCode";
			code.value = text;
			// The side is the smaller of the left and top margins less 16, but at least 32:
			// margins of 72 and 60 give 44.
			code.width = code.height = Math.max(32, Math.min(pl.leftMargin, pl.topMargin) - 16);
			// A position starting with "left" is 8 from the left edge, one starting with "right"
			// is 8 from the right edge, and others are centred. "top" or "bottom" at either end of
			// the name sets the row, so "topcenter" is centred at the top.
			code.left = position.startsWith("left") ? 8 : position.startsWith("right") ? pl.width - code.width - 8 : (pl.width - code.width) / 2;
			code.top = position.endsWith("top") || position.startsWith("top") ? 8
					: position.endsWith("bottom") || position.startsWith("bottom") ? pl.height - code.height - 8 : (pl.height - code.height) / 2;
		}
		// Placed on the front layer, so it is painted over the text.
		setMark(document.front, "barcode", code);
	}
}
