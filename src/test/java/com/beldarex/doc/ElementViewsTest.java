/*
 * Opens one editor frame for every test and drives its page view on the Swing event thread through
 * synthetic mouse and key events. The tests check that Shape2.create gives the expected view class
 * for each model kind and that each view paints only inside its bounds. They then exercise the
 * shape bar's filter items, resizing with a handle, moving with the bottom bar, the polygon fast
 * edit, editing table cells, the alternate row colour and the opening of a sub-document. Event
 * positions are in view pixels, and the expected model values are converted with
 * editor.fromPixels. Because frame, editor and page are static, views added by one test stay on
 * the page for the tests that run after it.
 */
package com.beldarex.doc;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.geom.PathIterator;
import java.awt.image.BufferedImage;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The element views in a page view of the editor (run under Xvfb). */
class ElementViewsTest {
	/**
	 * The paint test looks for this exact colour; it differs from the blue outline colour, so only
	 * a fill matches it.
	 */
	private static final Color FILL = new Color(0, 160, 0);
	/**
	 * Created once in openEditor and shared by every test; they are touched only on the event
	 * thread.
	 */
	private static JFrame frame;
	private static Editor editor;
	private static PaddedBox page;

	@BeforeAll
	static void openEditor() throws Exception {
		// invokeAndWait builds the frame on the event thread and blocks until the frame is
		// visible, so every test starts with a shown editor.
		SwingUtilities.invokeAndWait(() -> {
			frame = new JFrame();
			editor = new Editor(frame);
			page = editor.getRootView();
			frame.setContentPane(editor);
			frame.setSize(900, 700);
			frame.setVisible(true);
		});
	}

	@AfterAll
	static void close() throws Exception {
		SwingUtilities.invokeAndWait(() -> frame.dispose());
	}

	/**
	 * Gives the model a green fill, a blue colour and a 120 by 80 size, and returns the same
	 * object with its own type, so subclass fields can still be set afterwards.
	 */
	private static <T extends PropertyMap> T filled(T model) {
		model.fillColor = FILL;
		model.color = Color.BLUE;
		model.width = 120;
		model.height = 80;
		return model;
	}

	/** One model of each kind with a few attributes, by the view class Shape2.create gives it. */
	private static Map<Class, PropertyMap> kinds(Document2 doc) {
		// A LinkedHashMap keeps the kinds in the order they are put. Because the keys are view
		// classes, putting a second model under a class already used would replace the first one.
		Map<Class, PropertyMap> kinds = new LinkedHashMap<Class, PropertyMap>();
		kinds.put(Shape2.class, filled(new PropertyMap(doc)));
		kinds.put(Arrow.class, filled(new Stamp(doc)));
		Barcode polygon = filled(new Barcode(doc));
		polygon.setAttribute("points", "6");
		kinds.put(Connector.class, polygon);
		Canvas path = filled(new Canvas(doc));
		path.path = "M 0 0 L 100 0 L 50 60 Z";
		kinds.put(Polyline.class, path);
		Sketch stext = filled(new Sketch(doc));
		stext.text = "Hello";
		kinds.put(Curve.class, stext);
		// The EllipseShape is not passed to filled; it gets only a colour and a stroke width, and
		// the paint test expects no fill from it.
		EllipseShape line = new EllipseShape(doc);
		line.color = Color.BLUE;
		line.strokeWidth = 3;
		kinds.put(PlainLine.class, line);
		ImageBox img = filled(new ImageBox(doc));
		img.image = new BufferedImage(10, 10, BufferedImage.TYPE_INT_ARGB);
		kinds.put(FilledRect.class, img);
		ChartBox chart = filled(new ChartBox(doc));
		chart.chartType = "bar";
		chart.data = "Month,Sales\nJan,10\nFeb,20";
		kinds.put(FilledPolygon.class, chart);
		TableBox table = filled(new TableBox(doc));
		table.initGrid(2, 3, 40, 20);
		kinds.put(TableView.class, table);
		// Thirty rows with compact set give a TableComponent, while the plain 2 by 3 table above
		// gives a TableView.
		TableBox paged = filled(new TableBox(doc));
		paged.initGrid(30, 2, 40, 20);
		paged.compact = true;
		kinds.put(TableComponent.class, paged);
		kinds.put(CellView.class, filled(new TableCell(doc)));
		GraphicModel gshape = filled(new GraphicModel(doc));
		gshape.content = "<ellipse width=\"10\" height=\"10\" fillColor=\"#ff0000\"/>";
		kinds.put(BarcodeShape.class, gshape);
		GroupShape ext = filled(new GroupShape(doc));
		ext.extType = "clock";
		kinds.put(CurveComponent.class, ext);
		EditAction xdoc = filled(new EditAction(doc));
		xdoc.kind = "__comp";
		xdoc.document = new Document2();
		kinds.put(FilledOval.class, xdoc);
		RichTextBox html = filled(new RichTextBox(doc));
		html.dataField = "content";
		kinds.put(FilledPath.class, html);
		InputElement input = filled(new InputElement(doc));
		input.inputType = "date";
		kinds.put(FieldShape.class, input);
		BarcodeElement barcode = filled(new BarcodeElement(doc));
		barcode.value = "XDOC";
		kinds.put(ColoredText.class, barcode);
		kinds.put(DictionaryItem.class, filled(new DictElement(doc)));
		kinds.put(ChoiceComponent.class, filled(new ChoiceItem(doc)));
		GlyphElement glyph = filled(new GlyphElement(doc));
		glyph.outline.setText("A");
		kinds.put(InsertedElement.class, glyph);
		kinds.put(EmojiComponent.class, filled(new Token(doc)));
		kinds.put(ListComponent.class, filled(new Placeholder(doc)));
		kinds.put(IfComponent.class, filled(new LabelBox(doc)));
		ForBox loop = filled(new ForBox(doc));
		loop.setAttribute("to", "3");
		kinds.put(ForComponent.class, loop);
		kinds.put(ParagraphBox.class, filled(new DocCall(doc)));
		return kinds;
	}

	/** The view painted with 20 pixels round it: it paints the fill of its model, and nothing outside its bounds. */
	private static void assertPaintsInside(Shape2 view, boolean fill) {
		// The image is 40 pixels wider and taller than the view, and the translate centres the
		// view in it, leaving a 20-pixel margin on every side to catch paint that strays outside.
		BufferedImage img = new BufferedImage(view.getWidth() + 40, view.getHeight() + 40, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = img.createGraphics();
		g.translate(20, 20);
		view.paint(g);
		g.dispose();
		Rectangle inside = new Rectangle(20, 20, view.getWidth(), view.getHeight());
		boolean painted = false, filledSeen = false;
		for (int x = 0; x < img.getWidth(); x++) {
			for (int y = 0; y < img.getHeight(); y++) {
				int rgb = img.getRGB(x, y);
				// An alpha of 0 means nothing was painted at this pixel.
				if ((rgb >>> 24) == 0) {
					continue;
				}
				// Any pixel that is even partly opaque outside the view's rectangle fails the
				// test, and the message gives its position.
				assertTrue(inside.contains(x, y), view.getClass().getSimpleName() + " paints outside at " + x + "," + y);
				painted = true;
				// Only the RGB part is compared, so a pixel of the fill colour counts whatever its
				// alpha.
				filledSeen |= (rgb & 0xffffff) == (FILL.getRGB() & 0xffffff);
			}
		}
		assertTrue(painted, view.getClass().getSimpleName());
		// The check works both ways: a view expected to draw no fill fails if the fill colour
		// shows anywhere.
		assertEquals(fill, filledSeen, view.getClass().getSimpleName() + " fill");
	}

	@Test
	void everyKindIsMadeByTheFactoriesAndPaintsInsideItsBounds() throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			// New models join the document of the shared page.
			Document2 doc = page.newDocumentModel();
			for (Map.Entry<Class, PropertyMap> kind : kinds(doc).entrySet()) {
				Shape2 view = Shape2.create(editor, kind.getValue());
				// The exact class is required, so a subclass of the expected view would fail.
				assertEquals(kind.getKey(), view.getClass());
				page.addFloat(view);
				// A line, an extension element and a live sub-document draw no box fill of their own.
				assertPaintsInside(view, view.getClass() != PlainLine.class && view.getClass() != CurveComponent.class
						&& view.getClass() != FilledOval.class);
			}
			// The kinds Shape2.create has no branch for come from createByType, as the element menu makes them.
			Shape2 rect = Shape2.create(editor, filled(new PropertyMap(doc)));
			// Kinds that have no branch in Shape2.create are made by type name; the "ext:" prefix
			// gives a GroupShape whose extType is the rest of the name, as the clock assertions
			// show.
			Shape2 http = Cursors.createByType(editor, rect, "http");
			assertEquals(HttpComponent.class, http.getClass());
			assertEquals("http", http.model.type);
			Shape2 clock = Cursors.createByType(editor, rect, "ext:clock");
			assertEquals(CurveComponent.class, clock.getClass());
			assertEquals("clock", ((GroupShape) clock.model).extType);
			assertPaintsInside(http, true);
		});
	}

	private static void mouse(Component c, int id, int x, int y) {
		// Button 1, one click, no modifiers, stamped with the current time.
		c.dispatchEvent(new MouseEvent(c, id, System.currentTimeMillis(), 0, x, y, 1, false, MouseEvent.BUTTON1));
	}

	/** The item of that name in the shape bar's menus (the filters, the filter targets), clicked. */
	private static void clickBarItem(String name) {
		// Searches every MenuButton in the shape panel and clicks each popup item with that name;
		// if several items share the name, all of them are clicked.
		for (Component c : editor.shapePanel.getComponents())
			if (c instanceof com.hg.swing.MenuButton)
				for (Component item : ((com.hg.swing.MenuButton) c).popup.getComponents())
					if (name.equals(item.getName()))
						((JMenuItem) item).doClick();
	}

	/** The centre pixels of the view as the designer paints it and of its model as the exports paint it. */
	private static int[] centres(Shape2 view) {
		// The view is painted at its origin into an image of its own size; its centre pixel is the
		// first value returned.
		BufferedImage img = new BufferedImage(view.getWidth(), view.getHeight(), BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = img.createGraphics();
		view.paint(g);
		g.dispose();
		// The point (60,40) is the centre of the 120 by 80 size that filled gives the model.
		BufferedImage export = PropertyMap.toImage(view.model);
		return new int[] { img.getRGB(img.getWidth() / 2, img.getHeight() / 2), export.getRGB(60, 40) };
	}

	@Test
	void aFilterAndItsTargetShowInTheViewAndTheExport() throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			ImageBox model = filled(new ImageBox(page.newDocumentModel()));
			// An opaque 10 by 10 picture, filled red below.
			model.image = new BufferedImage(10, 10, BufferedImage.TYPE_INT_RGB);
			Graphics2D g = model.image.createGraphics();
			g.setColor(Color.RED);
			g.fillRect(0, 0, 10, 10);
			g.dispose();
			Shape2 view = Shape2.create(editor, model);
			page.addFloat(view);
			// The view's centre is pressed and released before any bar item is clicked.
			mouse(view, MouseEvent.MOUSE_PRESSED, view.getWidth() / 2, view.getHeight() / 2);
			mouse(view, MouseEvent.MOUSE_RELEASED, view.getWidth() / 2, view.getHeight() / 2);
			// No target chosen: the picture is grey in both.
			clickBarItem("gray");
			// Compared as a full ARGB int, so the grey must also be opaque.
			int grey = new Color(76, 76, 76).getRGB();
			assertArrayEquals(new int[] { grey, grey }, centres(view));
			// The picture is part of the shape, so with the target "content" it stays red.
			clickBarItem("content");
			assertArrayEquals(new int[] { Color.RED.getRGB(), Color.RED.getRGB() }, centres(view));
		});
	}

	@Test
	void aHandleResizesAndTheBottomBarMovesTheModel() throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			Shape2 view = Shape2.create(editor, filled(new Stamp(page.newDocumentModel())));
			page.addFloat(view);
			view.setLocation(96, 96);
			// The south-east handle is taken to be pad pixels in from the view's lower-right
			// corner.
			int pad = editor.getPad();
			Rectangle before = view.model.getBounds();
			// Drag the south-east handle 48 pixels right and 24 down.
			int hx = view.getWidth() - pad, hy = view.getHeight() - pad;
			mouse(view, MouseEvent.MOUSE_PRESSED, hx, hy);
			// Pressing at the handle and releasing 48 right and 24 down keeps left and top and
			// grows the width by fromPixels(48) and the height by fromPixels(24).
			mouse(view, MouseEvent.MOUSE_RELEASED, hx + 48, hy + 24);
			assertEquals(before.x, view.model.left);
			assertEquals(before.y, view.model.top);
			assertEquals(before.width + editor.fromPixels(48), view.model.width);
			assertEquals(before.height + editor.fromPixels(24), view.model.height);
			// Drag the bar at the bottom: the element moves and keeps its size.
			Rectangle sized = view.model.getBounds();
			// The bar's y position is height - 3*pad + pad/2; with a pad of 6 that is height - 15.
			int by = view.getHeight() - pad * 3 + pad / 2;
			mouse(view, MouseEvent.MOUSE_PRESSED, view.getWidth() / 2, by);
			mouse(view, MouseEvent.MOUSE_RELEASED, view.getWidth() / 2 + 24, by + 48);
			// The origin moves by the converted drag of 24 across and 48 down, while the width and
			// height stay the same.
			assertEquals(new Rectangle(sized.x + editor.fromPixels(24), sized.y + editor.fromPixels(48), sized.width, sized.height),
					view.model.getBounds());
		});
	}

	/**
	 * Counts every path segment except SEG_CLOSE. A polygon drawn as one moveTo, one lineTo for
	 * each further point and a close gives exactly its point count: 5 points give 1 + 4 = 5.
	 */
	private static int corners(Shape shape) {
		int n = 0;
		for (PathIterator it = shape.getPathIterator(null); !it.isDone(); it.next()) {
			if (it.currentSegment(new double[6]) != PathIterator.SEG_CLOSE) {
				n++;
			}
		}
		return n;
	}

	@Test
	void thePolygonFastEditSetsItsPointCount() throws Exception {
		// A one-element array lets the lambdas on the event thread assign the view.
		Connector[] polygon = new Connector[1];
		SwingUtilities.invokeAndWait(() -> {
			polygon[0] = new Connector(editor, page.newDocumentModel());
			page.addFloat(polygon[0]);
		});
		// answer returns a thread that supplies the value the fast edit asks for. join waits for
		// that thread to finish before the model is read.
		Thread t = ShapeEditorTest.answer("5");
		SwingUtilities.invokeAndWait(() -> polygon[0].onFastEdit());
		t.join();
		assertEquals("5", polygon[0].model.getAttribute("points"));
		assertEquals(5, corners(polygon[0].model.createShape()));
		// Fewer than three points leave the polygon as it is.
		t = ShapeEditorTest.answer("2");
		SwingUtilities.invokeAndWait(() -> polygon[0].onFastEdit());
		t.join();
		assertEquals(5, corners(polygon[0].model.createShape()));
	}

	/** The view of table, put on the page. */
	private static TableView tableOnPage(TableBox table) {
		// The cast relies on Shape2.create giving a TableView for a table that is not compact.
		TableView view = (TableView) Shape2.create(editor, table);
		page.addFloat(view);
		return view;
	}

	/** A click (clicks 1) or double click (2) inside the cell at row, col. */
	private static void clickCell(TableView view, int row, int col, int clicks) {
		Rectangle r = view.getCellRect(row, col);
		// The click lands 2 pixels inside the cell's top-left corner, so it hits that cell and not
		// its neighbour or the border.
		view.dispatchEvent(new MouseEvent(view, MouseEvent.MOUSE_CLICKED, 0, 0, r.x + 2, r.y + 2, clicks, false, MouseEvent.BUTTON1));
	}

	@Test
	void aTableViewEditsACellIntoItsModel() throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			TableBox table = new TableBox(page.newDocumentModel());
			table.initGrid(2, 3, 60, 24);
			// Cell (0,1) stays in the model; the view is expected to treat it as covered by (0,0).
			table.getCell(0, 0).colSpan = 2;
			TableView view = tableOnPage(table);
			assertEquals(2, view.rows.length);
			assertEquals(3, view.columns.length);
			// The merged cell covers the place to its right.
			assertSame(view.cells[0][0], view.cells[0][1].parentCell);
			// A double click in the second row's last cell opens it; Escape puts its text into the model.
			clickCell(view, 1, 2, 2);
			// The cell editor that was opened is the view's most recently added child.
			CellView cell = (CellView) view.getComponent(view.getComponentCount() - 1);
			assertSame(view.cells[1][2], cell.model);
			cell.setValue("Total");
			KeyEvent escape = new KeyEvent(cell, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_ESCAPE, KeyEvent.CHAR_UNDEFINED);
			// The listeners are called directly, so the test does not depend on which component
			// has keyboard focus.
			for (KeyListener l : cell.getKeyListeners()) {
				l.keyPressed(escape);
			}
			assertFalse(cell.isDisplayable());
			assertEquals("Total", table.getCell(1, 2).toString());
			// The edited cell must still be stored as a TableCell.
			assertTrue(table.getCell(1, 2) instanceof TableCell);
		});
	}

	@Test
	void keysTypedOnAClickedCellGoIntoItAndTheEditLasts() throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			TableBox table = new TableBox(page.newDocumentModel());
			table.initGrid(2, 2, 60, 24);
			TableView view = tableOnPage(table);
			// A single click, with no editor open yet, so the typed key goes to the table view's
			// own listeners.
			clickCell(view, 0, 1, 1);
			for (KeyListener l : view.getKeyListeners())
				l.keyTyped(new KeyEvent(view, KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, 'x'));
			// the document synced after each key leaves the cell open
			editor.changed();
			CellView cell = com.hg.swing.SwingTestUtil.find(view, CellView.class);
			assertTrue(cell != null && cell.isDisplayable());
			for (KeyListener l : cell.getKeyListeners())
				l.keyTyped(new KeyEvent(cell, KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, 'y'));
			// Ending the edit writes both typed characters into the model cell.
			view.stopEditing();
			assertEquals("xy", table.getCell(0, 1).toString());
		});
	}

	@Test
	void aRectDrawnInAnOpenCellGoesIntoTheCell() throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			TableBox table = new TableBox(page.newDocumentModel());
			table.initGrid(2, 2, 60, 24);
			TableView view = tableOnPage(table);
			clickCell(view, 1, 1, 2);
			CellView cell = (CellView) view.getComponent(view.getComponentCount() - 1);
			// With the rectangle tool active, a drag inside the open cell should place the new
			// rectangle in that cell.
			editor.drawTool.selectIndex(ComponentPalette.TYPE_RECT);
			ToolbarsTest.drag(cell, 4, 4, 30, 18);
			// Writes the view's state back into the TableBox before it is serialized.
			view.syncModel();
			assertTrue(KeywordBuilder.build(table.getCell(1, 1)).contains("<rect"), KeywordBuilder.build(table));
		});
	}

	@Test
	void alternateRowColourIsSavedWithTheTable() throws Exception {
		// Only the first cell is in the model; the picker colours the second of three rows.
		TableBox table = (TableBox) KeywordBuilder.parse("<xdoc><xtable colWidths=\"60,60\" rowHeights=\"24,24,24\">"
				+ "<cell><para><text>H</text></para></cell></xtable></xdoc>").shapes.get(0);
		ColorPicker[] picker = new ColorPicker[1];
		SwingUtilities.invokeAndWait(() -> {
			TableView view = (TableView) Shape2.create(editor, table);
			page.addFloat(view);
			editor.setCurrentView(view);
			// The picker is created after setCurrentView, so clicking its first button acts on
			// this table.
			picker[0] = new ColorPicker(editor);
			((JButton) picker[0].getComponent(0)).doClick();
		});
		// This runs off the event thread, after invokeAndWait has returned, so the click has
		// already been applied to the model.
		TableBox saved = (TableBox) KeywordBuilder.parse("<xdoc>" + KeywordBuilder.build(table) + "</xdoc>").shapes.get(0);
		// Row 1, the second of the three rows, gets the button's background colour, while row 2 is
		// still not saved as a cell.
		assertEquals(picker[0].getComponent(0).getBackground(), saved.getCell(1, 1).fillColor);
		assertNull(saved.getCell(2, 0));
	}

	@Test
	void theSubDocumentFastEditOpensItsDocument() throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			EditAction xdoc = new EditAction(page.newDocumentModel());
			xdoc.name = "part";
			FilledOval view = (FilledOval) Shape2.create(editor, xdoc);
			page.addFloat(view);
			// The fast edit of an element with no document gives it one and opens that document in
			// a new frame.
			view.onFastEdit();
			// An element without a path gets a document of its own, which opens in a window of its own.
			assertNotNull(xdoc.document);
			assertTrue(xdoc.document.caption.endsWith("]:part"));
			Editor opened = null;
			// Any other showing frame whose content is an Editor is taken as the opened one and
			// disposed, so it does not affect later tests.
			for (Window w : Window.getWindows()) {
				if (w != frame && w.isShowing() && w instanceof JFrame && ((JFrame) w).getContentPane() instanceof Editor) {
					opened = (Editor) ((JFrame) w).getContentPane();
					w.dispose();
				}
			}
			assertSame(xdoc.document, opened.getRootView().newDocumentModel());
		});
	}
}
