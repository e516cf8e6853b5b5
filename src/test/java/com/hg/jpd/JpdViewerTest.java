/*
 * Checks the JPD round trip: packages are written by drawing onto JpdGraphics pages, opened in
 * JpdViewer and compared with the same drawing made straight onto an image. Form items, table
 * rows, links and page navigation are then exercised on the opened document. draw and writePackage
 * are shared by several tests, so changing what draw paints or where writePackage records shapes
 * moves the pixel coordinates the assertions use. Tests that show a frame do all Swing work inside
 * invokeAndWait. Each test writes its files under its own temporary directory.
 */
package com.hg.jpd;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.HashMap;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.beldarex.doc.DocExporter;
import com.beldarex.doc.KeywordBuilder;

class JpdViewerTest {

	@TempDir
	File dir;

	/**
	 * Page size in pixels, used both for the package pages and for the comparison images, so both
	 * renders cover the same area.
	 */
	private static final int W = 400, H = 300;

	/**
	 * What the document draws on each page: state kept across create(), a transform saved and
	 * restored, an image, a gradient, a dashed stroke and text.
	 */
	private static void draw(Graphics2D g, int page) {
		// Page 0 checks state handling. The gradient is painted under a translation that is then
		// undone, and the oval is drawn by a child graphics whose translation must not leak back.
		// The text lands at (150, 120) only if both are restored.
		if (page == 0) {
			g.setColor(Color.RED);
			g.fillRect(20, 20, 100, 50);
			AffineTransform saved = g.getTransform();
			g.translate(250, 0);
			g.setPaint(new GradientPaint(0, 0, Color.GREEN, 100, 0, Color.YELLOW));
			g.fillRect(0, 20, 100, 50);
			g.setTransform(saved);
			Graphics2D child = (Graphics2D) g.create();
			child.translate(0, 200);
			child.setColor(Color.MAGENTA);
			// With the child's translation the oval spans x 300 to 360 and y 200 to 260, which is
			// why the spot check reads magenta at (330, 230).
			child.fillOval(300, 0, 60, 60);
			child.dispose();
			g.setColor(Color.BLACK);
			g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 20));
			g.drawString("Page one", 150, 120);
		} else {
			BufferedImage image = new BufferedImage(40, 40, BufferedImage.TYPE_INT_RGB);
			Graphics2D ig = image.createGraphics();
			ig.setColor(Color.ORANGE);
			ig.fillRect(0, 0, 40, 40);
			ig.dispose();
			g.drawImage(image, 10, 10, null);
			g.setColor(Color.BLUE);
			// This translation stays in force to the end of page 1, so the ellipse, the dashed
			// line and the text are all placed relative to (200, 150).
			g.translate(200, 150);
			g.fill(new Ellipse2D.Double(-50, -50, 100, 100));
			// A dash pattern of 8 pixels drawn and 4 skipped with butt caps, so playback must keep
			// the dash array for the line to match.
			g.setStroke(new BasicStroke(4, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10, new float[] { 8, 4 }, 0));
			g.drawLine(-150, 100, 150, 100);
			g.setFont(new Font(Font.SERIF, Font.PLAIN, 24));
			g.drawString("Two", -20, -80);
		}
	}

	/**
	 * Two pages; page 1 holds a text item (required) and a check item and a link to the anchor on
	 * page 2. Text on page 2 is kept as glyph outlines.
	 */
	private File writePackage() throws Exception {
		File file = new File(dir, "two.jpd");
		FileOutputStream out = new FileOutputStream(file);
		JpdGraphics pkg = new JpdGraphics(out);
		Jpd jpd = pkg.addJpd(W, H);
		jpd.setTitle("Two pages");
		for (int p = 0; p < 2; p++) {
			// Only the second page is written with embedded glyph outlines, so the comparison
			// covers both ways text can be stored.
			jpd.setEmbedFont(p == 1);
			// The cast gives access to the recording calls that add links and form fields
			// alongside the drawing commands.
			CommandRecordingGraphics g = (CommandRecordingGraphics) jpd.addPage();
			draw(g, p);
			if (p == 0) {
				// The link covers the same rectangle as the red box, so a click at (70, 45) in the
				// navigation test lands both on red and on the link.
				g.recordNamedShape("#second", new Rectangle(20, 20, 100, 50));
				HashMap text = new HashMap();
				text.put("notNull", "true");
				// notNull makes this text item required, which is why validateItems fails until it
				// has text.
				g.recordForm("text", new Rectangle(20, 150, 150, 24), "name", text);
				HashMap check = new HashMap();
				// When checked, this item saves as "yes", as the data test expects.
				check.put("option", "yes,I agree");
				g.recordForm("check", new Rectangle(20, 190, 150, 24), "agree", check);
			} else {
				// recorded in device space: the translation (200, 150) is applied
				g.recordNamedShape("@:second", new Rectangle(-200, -100, 10, 10));
			}
			// Each page is disposed before the next addPage, and the package is closed before its
			// stream, so the file is complete when it is read.
			g.dispose();
		}
		pkg.close();
		out.close();
		return file;
	}

	/**
	 * Starts from a white page-sized image, so pixels left unpainted by the played and direct
	 * renders compare equal.
	 */
	private static BufferedImage blank() {
		BufferedImage image = new BufferedImage(W, H, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, W, H);
		JpdDocument.applyDefaultHints(g);
		g.dispose();
		return image;
	}

	@Test
	void opensTwoPagesThatShowWhatWasDrawn() throws Exception {
		JpdViewer viewer = new JpdViewer();
		viewer.open(writePackage().getPath());
		assertEquals(2, viewer.getPageCount());
		assertEquals(W, viewer.getPageWidth());
		for (int p = 0; p < 2; p++) {
			BufferedImage played = blank(), direct = blank();
			Graphics2D g = played.createGraphics();
			JpdDocument.applyDefaultHints(g);
			viewer.currentDoc.getPage(p).paint(g, false);
			g.dispose();
			g = direct.createGraphics();
			JpdDocument.applyDefaultHints(g);
			// The direct render gets the same hints and Jpd.initState before draw, so any
			// remaining difference comes from recording and playback.
			Jpd.initState(g);
			draw(g, p);
			g.dispose();
			int differ = 0, ink = 0;
			for (int x = 0; x < W; x++) {
				for (int y = 0; y < H; y++) {
					int a = played.getRGB(x, y), b = direct.getRGB(x, y);
					ink += b != Color.WHITE.getRGB() ? 1 : 0;
					// Shifts 0, 8 and 16 select blue, green and red. A pixel counts once if any
					// channel differs by more than 40; e.g. 0xFF0000 against 0xE00000 differs by
					// 31 in red and is not counted.
					for (int s = 0; s < 24; s += 8) {
						if (Math.abs((a >> s & 0xff) - (b >> s & 0xff)) > 40) {
							differ++;
							break;
						}
					}
				}
			}
			// Counts non-white pixels of the direct render, so a page that drew nothing cannot
			// pass by matching a blank playback.
			assertTrue(ink > 3000, "page " + p + " has content");
			// The allowed difference is W * H / 200 = 400 * 300 / 200 = 600 pixels, half a percent
			// of the page, leaving room for antialiased edges and text.
			assertTrue(differ < W * H / 200, "page " + p + " differs in " + differ + " pixels");
		}
		// spot checks where the content was drawn, and nothing elsewhere
		BufferedImage page = blank();
		viewer.currentDoc.getPage(0).paint(page.createGraphics(), false);
		// (70, 45) lies inside the red box (20, 20, 100, 50), (330, 230) is the centre of the
		// oval, and (390, 290) is a corner nothing covers.
		assertEquals(Color.RED.getRGB(), page.getRGB(70, 45));
		assertEquals(Color.MAGENTA.getRGB(), page.getRGB(330, 230));
		assertEquals(Color.WHITE.getRGB(), page.getRGB(390, 290));
	}

	@Test
	void filledTextAndCheckAreSavedAndRead() throws Exception {
		File jpd = writePackage();
		JpdViewer viewer = new JpdViewer();
		viewer.open(jpd.getPath());
		// The required text item starts empty, so validation fails before any value is entered.
		assertFalse(viewer.validateItems(), "the required text is empty");
		((JTextField) viewer.getItem("name").getComp()).setText("Alice & Bob");
		((JCheckBox) viewer.getItem("agree").getComp()).setSelected(true);
		assertTrue(viewer.validateItems());
		File data = new File(dir, "form.xdat");
		viewer.save(data);
		String xml = new String(Files.readAllBytes(data.toPath()), "UTF-8");
		// The data is XML, so the ampersand in the entered text must appear escaped.
		assertTrue(xml.contains("<name>Alice &amp; Bob</name>"), xml);
		assertTrue(xml.contains("<agree>yes</agree>"), xml);

		// the data read into a fresh viewer, and kept in a package saved with it
		JpdViewer other = new JpdViewer();
		other.open(jpd.getPath());
		// A freshly opened package has an unchecked box, which reads as an empty string.
		assertEquals("", other.getItemValue("agree"));
		// Opening the .xdat file on a viewer that already holds the package fills that package's
		// items with the saved values.
		other.open(data.getPath());
		assertEquals("Alice & Bob", other.getItemValue("name"));
		assertEquals("yes", other.getItemValue("agree"));
		File saved = new File(dir, "filled.jpd");
		// Saving as .jpd keeps the entered values in the package, so a third viewer opening only
		// that file sees them.
		other.save(saved);
		JpdViewer third = new JpdViewer();
		third.open(saved.getPath());
		assertEquals(2, third.getPageCount());
		assertEquals("Alice & Bob", third.getItemValue("name"));
		assertEquals("yes", third.getItemValue("agree"));
	}

	@Test
	void aPolygonWithRoomToSpareInItsArraysIsPlayedBackAsDrawn() throws Exception {
		File file = new File(dir, "polygon.jpd");
		FileOutputStream out = new FileOutputStream(file);
		JpdGraphics pkg = new JpdGraphics(out);
		Graphics2D g = (Graphics2D) pkg.addJpd(W, H).addPage();
		// a Polygon's arrays are longer than its three points
		java.awt.Polygon triangle = new java.awt.Polygon();
		triangle.addPoint(100, 50);
		triangle.addPoint(300, 50);
		triangle.addPoint(100, 250);
		g.setColor(Color.RED);
		g.fillPolygon(triangle);
		g.dispose();
		pkg.close();
		out.close();
		JpdViewer viewer = new JpdViewer();
		viewer.open(file.getPath());
		BufferedImage page = blank();
		viewer.currentDoc.getPage(0).paint(page.createGraphics(), false);
		// The corners (100,50), (300,50) and (100,250) bound the region x + y <= 350 to the lower
		// right of (100, 50). (150, 100) sums to 250 and lies inside; (250, 200) sums to 450 and
		// lies outside.
		assertEquals(Color.RED.getRGB(), page.getRGB(150, 100));
		assertEquals(Color.WHITE.getRGB(), page.getRGB(250, 200));
	}

	@Test
	void removeTakesOutOnlyTheSelectedTableRows() {
		HashMap attr = new HashMap();
		attr.put("inputs", "name\nitem");
		attr.put("value", "item\na\nb\nc");
		// The value's first line is the header, then one line per row: a, b and c.
		Item table = new Item("lines", new Rectangle(0, 0, 200, 120), "table", attr);
		// The table item's component holds the toolbar at index 0 and, at index 1, the scroll pane
		// whose view is the JTable.
		JToolBar bar = (JToolBar) table.getComp().getComponent(0);
		JTable grid = (JTable) ((JScrollPane) table.getComp().getComponent(1)).getViewport().getView();
		// Selects rows 0 and 2 (a and c) but not row 1, then presses the toolbar's second button;
		// only b remains below the header.
		grid.setRowSelectionInterval(0, 0);
		grid.addRowSelectionInterval(2, 2);
		((JButton) bar.getComponent(1)).doClick();
		assertEquals("item\nb", table.readValue());
	}

	@Test
	void aDateTimeItemReadsBackWhatItWasSet() {
		// A datetime item must return the set text unchanged, with no reformatting on the way.
		Item item = new Item("when", new java.awt.Rectangle(0, 0, 200, 24), "datetime", new java.util.HashMap());
		item.setValue("2024-01-02 03:04:05");
		assertEquals("2024-01-02 03:04:05", item.readValue());
	}

	@Test
	void internalLinkGoesToItsPageInBothViews() throws Exception {
		File jpd = writePackage();
		// One-element arrays let the lambdas below assign the viewer and frame, which a local
		// variable captured by a lambda cannot be.
		final JpdViewer[] viewer = new JpdViewer[1];
		final JFrame[] frame = new JFrame[1];
		// The viewer is built, shown and opened on the event thread because it is a live Swing
		// component inside a visible frame.
		SwingUtilities.invokeAndWait(() -> {
			viewer[0] = new JpdViewer();
			frame[0] = new JFrame();
			frame[0].getContentPane().add(viewer[0]);
			frame[0].setSize(600, 400);
			frame[0].setVisible(true);
			viewer[0].open(jpd.getPath());
		});
		try {
			// Each invokeAndWait block is queued behind the events posted by the previous one, so
			// work triggered by opening or switching view has run before the next checks.
			SwingUtilities.invokeAndWait(() -> {
				ClassicView view = (ClassicView) viewer[0].currentView();
				assertEquals(0, view.getSelectedPosition()[0]);
				// not a link: nothing moves
				view.pageView.handleClick(view.pageView.getPageLocation(new int[] { 0, 300, 250 }));
				assertEquals(0, view.getSelectedPosition()[0]);
				// (70, 45) is inside the "#second" link, so the click selects page 1, where its
				// anchor was recorded.
				view.pageView.handleClick(view.pageView.getPageLocation(new int[] { 0, 70, 45 }));
				assertEquals(1, view.getSelectedPosition()[0]);
			});
			SwingUtilities.invokeAndWait(() -> {
				viewer[0].setType(JpdViewer.TYPE_SLIDE);
				// After switching to slides, navTo(0, 0, 0) brings back page 0, as the next block
				// asserts.
				viewer[0].navTo(0, 0, 0);
			});
			SwingUtilities.invokeAndWait(() -> {
				DocumentPanel slides = (DocumentPanel) viewer[0].currentView();
				ItemContainer page = slides.pageView;
				assertEquals(0, page.getPage());
				// The slide scale fits the page into the panel less 20 pixels each way; e.g. a
				// 540x320 panel gives min(520/400, 300/300) = 1.0.
				double scale = Math.min((page.getWidth() - 20) / (double) W, (page.getHeight() - 20) / (double) H);
				// The point is the page origin offset (scrollX, scrollY) plus the red box's (70,
				// 45) scaled. getLinkAt returns an array whose first element is the target passed
				// to go.
				Object[] link = page.getLinkAt(new Point(page.scrollX + (int) (70 * scale), page.scrollY + (int) (45 * scale)));
				assertNotNull(link);
				viewer[0].go((String) link[0]);
				assertEquals(1, page.getPage());
				assertEquals(1, slides.getSelectedPosition()[0]);
			});
		} finally {
			// The frame is disposed on the event thread even when an assertion fails.
			SwingUtilities.invokeAndWait(() -> frame[0].dispose());
		}
	}

	@Test
	void nextPageWalksAlongARowOfSeveralColumns() throws Exception {
		File file = new File(dir, "three.jpd");
		FileOutputStream out = new FileOutputStream(file);
		JpdGraphics pkg = new JpdGraphics(out);
		Jpd jpd = pkg.addJpd(W, H);
		// Three empty pages are enough, since only navigation is checked.
		for (int p = 0; p < 3; p++)
			jpd.addPage().dispose();
		pkg.close();
		out.close();
		final JpdViewer viewer = new JpdViewer();
		final JFrame frame = new JFrame();
		SwingUtilities.invokeAndWait(() -> {
			frame.getContentPane().add(viewer);
			frame.setSize(600, 400);
			frame.setVisible(true);
			// After opening, the view state is set to MODE_PERCENT * 100000 + 150, which puts the
			// mode above a value held in the low five digits.
			viewer.open(file.getPath());
			// pages 150 px wide: all three stand in one row
			((ClassicView) viewer.currentView()).setViewState(PageGridView.MODE_PERCENT * 100000 + 150);
		});
		try {
			SwingUtilities.invokeAndWait(() -> {
				PageGridView grid = ((ClassicView) viewer.currentView()).pageView;
				for (int i = 0; i < 2; i++) {
					// Two ActionCommand firings with code 1 start from the first page, after which
					// the field must read 3.
					new ActionCommand(viewer, 1).actionPerformed(null);
					// The visible area is painted after each step, as a shown view would be,
					// before the page number field is read.
					grid.paintImmediately(grid.getVisibleRect());
				}
				assertEquals("3", grid.pageNumberField.getText());
			});
		} finally {
			SwingUtilities.invokeAndWait(() -> frame.dispose());
		}
	}

	@Test
	void anInputTableOpensWithItsColumnsAndItsRowsComeBack() throws Exception {
		// a form with an input table as the palette makes it (Palette > Input > table, three
		// columns): a header row and a body row of cells, then one input per column (its index), each named
		String[] names = { "item", "qty", "price" }, widths = { "60", "96", "120" };
		// The table is three columns by two rows. The widths 60 + 96 + 120 give the width 276, and
		// the heights 24 for the header and 144 for the body give 168.
		StringBuffer xml = new StringBuffer("<xdoc><para><xtable name=\"lines\" inputTable=\"true\" headerRows=\"1\""
				+ " colWidths=\"60,96,120\" rowHeights=\"24,144\" width=\"276\" height=\"168\">");
		// i / 3 and i % 3 give rows 0 and 1 and columns 0 to 2 for i = 0 to 5.
		for (int i = 0; i < 6; i++)
			xml.append("<cell row=\"" + i / 3 + "\" col=\"" + i % 3 + "\"/>");
		for (int i = 0; i < 3; i++)
			xml.append("<input name=\"" + names[i] + "\" index=\"" + i + "\" repeat=\"1\"/>");
		File file = new File(dir, "form.jpd");
		// The XML is parsed into a document and exported as jpd, so the viewer reads a file made
		// the way the exporter makes forms.
		DocExporter.exportAs(KeywordBuilder.parse(xml.append("</xtable></para></xdoc>").toString()), file.getPath(), "jpd");

		JpdViewer viewer = new JpdViewer();
		viewer.open(file.getPath());
		// The three inputs together form a single table item, not three separate fields.
		assertEquals(1, viewer.getItems().size());
		Item table = viewer.getItem("lines");
		assertEquals("table", table.getType());
		assertEquals(3, table.getColumnCount());
		for (int i = 0; i < 3; i++) {
			assertEquals(names[i], table.getColumnName(i));
			// its column's width, less the line round it (one pixel), as for every input field
			assertEquals(Integer.parseInt(widths[i]) - 1, table.getColumnWidth(i));
		}
		JToolBar bar = (JToolBar) table.getComp().getComponent(0);
		JTable grid = (JTable) ((JScrollPane) table.getComp().getComponent(1)).getViewport().getView();
		((JButton) bar.getComponent(0)).doClick();
		((JButton) bar.getComponent(0)).doClick();
		// Two presses of the first toolbar button add two empty rows.
		assertEquals(2, table.getRowCount());
		grid.setValueAt("Pen", 0, 0);
		grid.setValueAt("2", 0, 1);
		grid.setValueAt("1.5", 0, 2);
		// Row 1 is selected and removed, leaving only the filled row.
		grid.setRowSelectionInterval(1, 1);
		((JButton) bar.getComponent(1)).doClick();
		assertEquals(1, table.getRowCount());
		// The value is a header line of column names followed by one comma-separated line per row.
		// The XML data holds it under the item's name.
		assertEquals("item,qty,price\nPen,2,1.5", viewer.getItemValues().get("lines"));
		assertTrue(viewer.getXmlData().contains("<lines>item,qty,price\nPen,2,1.5</lines>"), viewer.getXmlData());
	}
}
