/*
 * Tests DocPrep's layout and painting: paragraphs broken into Lines of Pieces, Lines flowed onto
 * Pages, tables cut into Slices across pages, shapes and the front layer painted per page, and
 * getPageDoc building each page's own document. The helpers paragraph, paint, hasDark and
 * sampleDoc are also used by the other test classes. Most pixel checks read only the blue channel,
 * so pure blue counts as light while red and black count as dark.
 */
package com.beldarex.doc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.hg.swing.MapArea;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.util.ArrayList;

import org.junit.jupiter.api.Test;

public class DocPrepTest {

	/**
	 * Builds one block holding a single text run.
	 */
	static Block paragraph(Document2 doc, String text) {
		Block block = new Block(doc);
		block.newRun().text = text;
		return block;
	}

	/**
	 * The page image is filled white first, so the dark checks only see what paintPage draws. page
	 * is 0-based.
	 */
	static BufferedImage paint(DocPrep prep, int page) {
		Document2 doc = prep.document;
		BufferedImage image = new BufferedImage(doc.getPageLayout().getWidth(), doc.getPageLayout().getHeight(),
				BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, image.getWidth(), image.getHeight());
		prep.paintPage(g, page);
		g.dispose();
		return image;
	}

	/** The opaque dark pixels of an element's image (painted on a transparent ground). */
	static int darkPixels(BufferedImage img) {
		// A pixel counts when its alpha is above 128 and its blue is below 128. For example,
		// opaque black 0xFF000000 counts, while opaque white and fully transparent pixels do not.
		int n = 0;
		for (int x = 0; x < img.getWidth(); x++)
			for (int y = 0; y < img.getHeight(); y++)
				n += img.getRGB(x, y) >>> 24 > 128 && (img.getRGB(x, y) & 0xff) < 128 ? 1 : 0;
		return n;
	}

	static boolean hasDark(BufferedImage image, Rectangle r) {
		// The rectangle is clipped to the image, so parts off the page are ignored. A pixel with
		// blue below 128 counts as dark, so 0xFF0000 is dark and 0x0000FF is not.
		for (int y = Math.max(0, r.y); y < Math.min(image.getHeight(), r.y + r.height); y++)
			for (int x = Math.max(0, r.x); x < Math.min(image.getWidth(), r.x + r.width); x++)
				if ((image.getRGB(x, y) & 0xff) < 128)
					return true;
		return false;
	}

	/** Two and a half pages of text with a table, an image, shapes on the pages and a page number in front. */
	static Document2 sampleDoc() {
		Document2 doc = new Document2();
		PageLayout pl = doc.getPageLayout();
		// The height of a one-word line sets the lines per page, and lines * 5 / 2 paragraphs give
		// two and a half pages. For example, 40 lines per page gives 100 paragraphs.
		int lineHeight = ((DocPrep.Line) DocPrep.layoutBlock(paragraph(doc, "Line"), pl.getContentWidth()).get(0)).height;
		int lines = pl.getContentHeight() / lineHeight;
		for (int i = 0; i < lines * 5 / 2; i++)
			doc.blocks.add(paragraph(doc, "Paragraph " + i + " of the sample text, long enough to show."));
		TableBox table = new TableBox(doc);
		table.initGrid(2, 3, 150, 30);
		table.color = Color.BLACK;
		for (int i = 0; i < table.children.size(); i++)
			((PropertyMap) table.children.get(i)).setString("cell " + i);
		Block holder = new Block(doc);
		holder.children.add(table);
		// Inserting at index 3 puts the table near the top of page 1.
		doc.blocks.add(3, holder);
		ImageBox image = new ImageBox(doc);
		image.image = new BufferedImage(40, 40, BufferedImage.TYPE_INT_RGB);
		// Shape bounds are in whole-document coordinates across pages. The ellipse at y pl.height
		// + 300 lands on page 2 at y 300, and its centre (650, 330) is the blue pixel checked
		// later.
		image.setBounds(new Rectangle(600, 150, 80, 80));
		Stamp ellipse = new Stamp(doc);
		ellipse.setBounds(new Rectangle(600, pl.height + 300, 100, 60));
		ellipse.fillColor = Color.BLUE;
		EllipseShape rule = new EllipseShape(doc);
		// A zero-height rule at y 2 * pl.height + 60 falls on page 3.
		rule.setBounds(new Rectangle(96, pl.height * 2 + 60, 600, 0));
		rule.color = Color.RED;
		doc.shapes.add(image);
		doc.shapes.add(ellipse);
		doc.shapes.add(rule);
		PropertyMap footer = new PropertyMap(doc);
		// The footer sits in the front layer, 70 units above the bottom edge. Its $[page] and
		// $[pages] placeholders are filled in for each page.
		footer.setBounds(new Rectangle(300, pl.height - 70, 194, 30));
		Block number = paragraph(doc, "$[page] / $[pages]");
		number.align = "center";
		footer.children.add(number);
		doc.front.children.add(footer);
		return doc;
	}

	@Test
	public void laysOutAndPaintsPages() throws Exception {
		Document2 doc = sampleDoc();
		DocPrep prep = new DocPrep(doc);
		// Building the DocPrep also stores the page count on the document.
		assertEquals(3, prep.pageCount());
		assertEquals(3, doc.pageCount);

		BufferedImage page2 = paint(prep, 1);
		PageLayout pl = doc.getPageLayout();
		DocPrep.Page laid = (DocPrep.Page) prep.pages.get(1);
		int bottom = 0;
		// Every laid line on page 2 must contain dark pixels, and bottom ends at the last line's
		// lower edge.
		for (int i = 0; i < laid.flow.size(); i++) {
			DocPrep.Line line = (DocPrep.Line) laid.flow.get(i);
			assertTrue(hasDark(page2, new Rectangle(line.x, line.y, line.width, line.height)), "text of line " + i);
			bottom = line.y + line.height;
		}
		// Page 2 is full, so its last line lies below the middle of the page but inside the bottom
		// margin.
		assertTrue(bottom > pl.height / 2 && bottom <= pl.height - pl.bottomMargin);
		// nothing in the margins but the page number, and the ellipse floating on this page
		assertFalse(hasDark(page2, new Rectangle(0, 0, pl.leftMargin - 2, pl.height)));
		assertFalse(hasDark(page2, new Rectangle(0, 0, pl.width, pl.topMargin - 2)));
		assertEquals(Color.BLUE.getRGB(), page2.getRGB(650, 330));

		// the page number: as a box with the text "2 / 3" painted at the same place
		PropertyMap footer = (PropertyMap) doc.front.children.get(0);
		Rectangle r = footer.getBounds();
		assertTrue(hasDark(page2, r));
		// The reference paints a copy of the footer carrying the text "2 / 3" at the same origin
		// with paintBox, and every pixel of the footer box must match.
		PropertyMap expected = (PropertyMap) ContentNode.copyNode(doc, footer);
		((Block) expected.children.get(0)).newRun().text = "2 / 3";
		BufferedImage reference = new BufferedImage(page2.getWidth(), page2.getHeight(), BufferedImage.TYPE_INT_RGB);
		Graphics2D g = reference.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, reference.getWidth(), reference.getHeight());
		DocPrep.paintBox(g, expected, r.x, r.y);
		g.dispose();
		for (int y = r.y; y < r.y + r.height; y++)
			for (int x = r.x; x < r.x + r.width; x++)
				assertEquals(reference.getRGB(x, y), page2.getRGB(x, y), "page number pixel " + x + "," + y);

		// the page's own document holds the text of its lines
		Document2 pageDoc = prep.getPageDoc(1);
		DocPrep.Line first = (DocPrep.Line) laid.flow.get(0);
		assertTrue(pageDoc.blocks.get(0).toString().startsWith(((DocPrep.Piece) first.pieces.get(0)).text));
		// Only the ellipse belongs to page 2; the image is on page 1 and the rule on page 3.
		assertEquals(1, pageDoc.shapes.size());
	}

	@Test
	public void splitsTablesAndCollectsAreas() throws Exception {
		Document2 doc = new Document2();
		TableBox table = new TableBox(doc);
		// 40 rows by 2 columns of cells 200 wide and 40 high, with the first row marked as a
		// header.
		table.initGrid(40, 2, 200, 40);
		table.headerRows = 1;
		table.options = "header";
		for (int i = 0; i < table.children.size(); i++)
			((PropertyMap) table.children.get(i)).setString(i < 2 ? "Head" : "row " + i);
		Block holder = new Block(doc);
		holder.children.add(table);
		Block link = paragraph(doc, "Go to the site");
		((TextRun) link.children.get(0)).href = "http://example.com/";
		((TextRun) link.children.get(0)).tooltip = "Example";
		doc.blocks.add(link);
		doc.blocks.add(holder);
		// A scale of 0.75 shrinks painted positions, so slice and line coordinates are multiplied
		// by it below.
		doc.scale = 0.75;
		DocPrep prep = new DocPrep(doc);
		assertEquals(2, prep.pageCount());

		// the rows go on on page 2 under the repeated header row
		DocPrep.Slice slice = (DocPrep.Slice) ((DocPrep.Page) prep.pages.get(1)).flow.get(0);
		// to is one past the last row (index 39), so page 2 holds rows from to 39 under the
		// repeated header: 1 + 40 - from row heights.
		assertTrue(slice.header && slice.from > 1 && slice.to == 40);
		TableBox rest = (TableBox) ((Block) prep.getPageDoc(1).blocks.get(0)).children.get(0);
		assertEquals("Head", rest.getCell(0, 0).toString());
		assertEquals("row " + (slice.from * 2), rest.getCell(1, 0).toString());
		assertEquals(1 + 40 - slice.from, rest.rowHeights.split(",").length);
		BufferedImage page2 = paint(prep, 1);
		assertTrue(hasDark(page2, new Rectangle((int) (slice.x * 0.75), (int) (slice.y * 0.75), 150, 30)));

		// the link's area, at the document's scale, only on its own page
		paint(prep, 0);
		assertEquals(1, prep.hrefs.size());
		MapArea area = (MapArea) prep.hrefs.get(0);
		DocPrep.Line line = (DocPrep.Line) ((DocPrep.Page) prep.pages.get(0)).flow.get(0);
		assertEquals("http://example.com/", area.text);
		assertEquals(new Rectangle((int) (line.x * 0.75), (int) (line.y * 0.75), 1, 1).getLocation(),
				area.shape.getBounds().getLocation());
		assertEquals("Example", ((MapArea) prep.toolTips.get(0)).text);
		// The tooltip shares the link's Shape object instead of a copy.
		assertTrue(((MapArea) prep.toolTips.get(0)).shape == area.shape);
		paint(prep, 1);
		assertEquals(new ArrayList(), prep.hrefs);
	}

	@Test
	public void spaceTextTakesItsWidth() {
		Document2 doc = new Document2();
		Block block = paragraph(doc, "a");
		TextRun run = (TextRun) block.children.get(0);
		// SpaceText takes the given width of 60, whatever its text measures, and the next piece
		// starts right after it.
		block.children.add(new SpaceText(run, "- ", 60));
		block.children.add(new TextRun(run, "b"));
		DocPrep.Line line = (DocPrep.Line) DocPrep.layoutBlock(block, 500).get(0);
		DocPrep.Piece dashes = (DocPrep.Piece) line.pieces.get(1), b = (DocPrep.Piece) line.pieces.get(2);
		assertEquals(60, dashes.width);
		assertEquals(dashes.x + 60, b.x);
	}

	@Test
	public void prefixesNumberTheListAndIndentTheFirstLine() throws Exception {
		Document2 doc = new Document2();
		for (String text : new String[] { "one", "two", "three" })
			doc.blocks.add(paragraph(doc, text));
		((Block) doc.blocks.get(1)).prefix = "{1}.";
		((Block) doc.blocks.get(2)).prefix = "{1}.";
		DocPrep.Line line = (DocPrep.Line) DocPrep.layoutBlock((Block) doc.blocks.get(2), 500).get(0);
		assertEquals("2. ", ((DocPrep.Piece) line.pieces.get(0)).text, "the second paragraph of the list");
		((Block) doc.blocks.get(0)).prefix = "{t}";
		line = (DocPrep.Line) DocPrep.layoutBlock((Block) doc.blocks.get(0), 500).get(0);
		assertEquals("one", ((DocPrep.Piece) line.pieces.get(0)).text);
		assertTrue(((DocPrep.Piece) line.pieces.get(0)).x > 0);
		// the page's own document keeps the prefix once, in its paragraph
		Block page = (Block) new DocPrep(doc).getPageDoc(0).blocks.get(2);
		assertEquals("{1}.", page.prefix);
		assertEquals("three", ((TextRun) page.children.get(0)).text);
	}

	@Test
	public void pageNumberShowsInTheFooter() throws Exception {
		Document2 doc = DocExporter.readDocument(new ByteArrayInputStream("<p>One</p>".getBytes()), "html");
		PageLayout pl = doc.getPageLayout();
		BufferedImage page = paint(new DocPrep(doc), 0);
		// A document imported from HTML gets a footer, so the bottom margin band of its page holds
		// dark pixels.
		assertTrue(hasDark(page, new Rectangle(0, pl.height - pl.getMargin(), pl.width, pl.getMargin())));
	}

	@Test
	public void aTableAcrossAPageBreakKeepsItsFillOnBothPages() throws Exception {
		// 45 rows of 30 units are too tall for one page, so the table splits; the yellow fill must
		// show on both parts.
		Document2 doc = KeywordBuilder.parse("<xdoc><para><xtable colWidths=\"150,150\" rowHeights=\"30" + ",30".repeat(44)
				+ "\" fillColor=\"#ffff00\"><cell><para><text>A</text></para></cell></xtable></para></xdoc>");
		DocPrep prep = new DocPrep(doc);
		assertEquals(2, prep.pageCount());
		for (int p = 0; p < 2; p++) {
			BufferedImage page = paint(prep, p);
			int yellow = 0;
			// Every fourth pixel in each direction is sampled, and more than 100 yellow samples
			// per page are required.
			for (int x = 0; x < page.getWidth(); x += 4)
				for (int y = 0; y < page.getHeight(); y += 4)
					yellow += (page.getRGB(x, y) & 0xffffff) == 0xffff00 ? 1 : 0;
			assertTrue(yellow > 100, "page " + p);
		}
	}

	@Test
	public void aContentsLineFillsItsTabWithTheLeader() {
		Document2 doc = new Document2();
		Block b = paragraph(doc, "Chapter\t1");
		// "distribute." makes the tab fill with dots, so the joined pieces read "Chapter ", at
		// least 10 dots, then "1".
		b.align = "distribute.";
		DocPrep.Lines lines = DocPrep.layoutParagraphs(java.util.List.of(b), 400);
		String text = "";
		for (Object p : ((DocPrep.Line) lines.lines.get(0)).pieces)
			text += ((DocPrep.Piece) p).text;
		assertTrue(text.matches("Chapter \\.{10,}1"), text);
	}

	@Test
	public void aPictureFillShowsInsideTheShape() throws Exception {
		BufferedImage red = new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = red.createGraphics();
		g.setColor(Color.RED);
		g.fillRect(0, 0, 4, 4);
		g.dispose();
		java.io.File file = java.io.File.createTempFile("fill", ".png");
		file.deleteOnExit();
		javax.imageio.ImageIO.write(red, "png", file);
		PropertyMap box = new PropertyMap(new Document2());
		box.width = 40;
		box.height = 30;
		box.fillImage = file.getPath();
		// The 4x4 picture is stretched over the 40x30 box, so its centre (20, 15) is red.
		assertEquals(Color.RED.getRGB(), PropertyMap.toImage(box).getRGB(20, 15));
	}

	@Test
	public void aLinkedSubDocumentShowsInItsBox() throws Exception {
		java.io.File file = java.io.File.createTempFile("linked", ".xdoc");
		file.deleteOnExit();
		java.nio.file.Files.writeString(file.toPath(), "<xdoc><para><text>LINKED LINKED LINKED</text></para></xdoc>");
		// The box loads the .xdoc file at path and paints its text, giving more than 20 dark
		// pixels.
		EditAction box = new EditAction(new Document2());
		box.path = file.getPath();
		box.width = 300;
		box.height = 400;
		int dark = darkPixels(PropertyMap.toImage(box));
		assertTrue(dark > 20, "dark pixels: " + dark);
	}

	@Test
	public void aParagraphBackgroundFillsItsWidthInsideTheMargins() throws Exception {
		Document2 doc = new Document2();
		Block b = paragraph(doc, "short");
		b.background = Color.GREEN;
		doc.blocks.add(b);
		PageLayout pl = doc.getPageLayout();
		BufferedImage page = paint(new DocPrep(doc), 0);
		// Three units below the top margin lies inside the first line. Left of the margin stays
		// white, while just inside the right margin is green: the background spans the full
		// content width although the text is short.
		int y = pl.topMargin + 3;
		assertEquals(Color.WHITE.getRGB(), page.getRGB(pl.leftMargin - 2, y));
		assertEquals(Color.GREEN.getRGB(), page.getRGB(pl.width - pl.rightMargin - 2, y));
	}

	@Test
	public void aBottomLayerElementLiesUnderTheText() throws Exception {
		// The yellow bottom-layer rectangle overlaps the 30-point text. Dark pixels inside the
		// overlap show that the text is painted on top.
		Document2 doc = KeywordBuilder.parse("<xdoc><para><text fontSize=\"30\">WWWWWW</text></para>"
				+ "<rect layer=\"bottom\" left=\"90\" top=\"90\" width=\"300\" height=\"60\" fillColor=\"#ffff00\"/></xdoc>");
		BufferedImage page = paint(new DocPrep(doc), 0);
		int black = 0;
		for (int x = 96; x < 296; x++)
			for (int y = 96; y < 136; y++)
				black += (page.getRGB(x, y) & 0xffffff) < 0x606060 ? 1 : 0;
		assertTrue(black > 20, "black pixels: " + black);
	}

	@Test
	public void flaggedParagraphEndsItsPage() throws Exception {
		Document2 doc = new Document2();
		for (String s : new String[] { "one", "two", "three" })
			doc.blocks.add(paragraph(doc, s));
		((Block) doc.blocks.get(1)).pageBreak = true;
		DocPrep prep = new DocPrep(doc);
		assertEquals(2, prep.pageCount());
		assertEquals("two", prep.getPageDoc(0).blocks.get(1).toString());
		assertEquals("three", prep.getPageDoc(1).blocks.get(0).toString());
	}

	@Test
	public void paintsBarcodeBars() {
		BarcodeElement code = new BarcodeElement(new Document2());
		code.barcodeType = "Code128";
		code.value = "DOC-2024";
		code.setBounds(new Rectangle(0, 0, 240, 60));
		BufferedImage image = PropertyMap.toImage(code);
		int changes = 0;
		boolean dark = false;
		for (int x = 0; x < 240; x++) {
			// Along the row y = 30, a pixel is dark when it is not fully transparent and its blue
			// is below 128. Each flip between dark and light counts as one change, and more than
			// 20 changes means many bars.
			boolean d = (image.getRGB(x, 30) & 0xff000000) != 0 && (image.getRGB(x, 30) & 0xff) < 128;
			if (d != dark)
				changes++;
			dark = d;
		}
		assertTrue(changes > 20, "bars: " + changes);
	}
}
