/*
 * Saves element models through KeywordBuilder, loads them back and checks that every kind keeps
 * its class, type, attribute map and serialized text, along with nested content such as a
 * sub-document, a table cell and a glyph outline. A second test gives a table a cell spanning two
 * rows and two columns, checks that the spans survive the round trip, then uses
 * TableBox.getCellBounds and computeGrid to check how spans are cut at the grid's edge and how the
 * grid grows to cover them. A third test checks that GroupShape.createExtEle picks its drawing
 * class by extType and gives null for an unknown kind.
 */
package com.beldarex.doc;

import static org.junit.jupiter.api.Assertions.*;

import com.hg.xdoc.ExtEle;

import java.awt.Color;
import java.awt.Rectangle;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ElementKindsTest {
	/**
	 * JUnit gives each test a fresh temporary directory, so the files written here never collide
	 * between tests.
	 */
	@TempDir
	Path dir;

	/**
	 * Writes the document to the file and reads a new Document2 from that same path, so the
	 * assertions compare against what the file actually kept.
	 */
	private static Document2 reopen(Document2 doc, Path file) throws Exception {
		KeywordBuilder.save(doc, file.toString());
		return KeywordBuilder.load(file.toString());
	}

	@Test
	void everyKindKeepsItsAttributesThroughSaveAndOpen() throws Exception {
		Document2 doc = new Document2();
		// The order matters: element i of this list is compared with loaded.shapes element i, so
		// the save and load must keep the shapes in their order.
		List<PropertyMap> kinds = new ArrayList<PropertyMap>();
		PropertyMap rect = new PropertyMap(doc);
		rect.fillColor = Color.YELLOW;
		kinds.add(rect);
		Stamp ellipse = new Stamp(doc);
		ellipse.setAttribute("startAngle", "30");
		kinds.add(ellipse);
		Barcode polygon = new Barcode(doc);
		polygon.setAttribute("points", "6");
		kinds.add(polygon);
		Sketch stext = new Sketch(doc);
		stext.text = "Hello";
		stext.bold = true;
		stext.background = Color.GRAY;
		kinds.add(stext);
		EllipseShape line = new EllipseShape(doc);
		line.endX = 300;
		line.endY = 40;
		line.strokeWidth = 2.5;
		kinds.add(line);
		ImageBox img = new ImageBox(doc);
		img.src = "pics/a.png";
		img.scaleMode = ImageBox.SCALE_FIT;
		kinds.add(img);
		ChartBox chart = new ChartBox(doc);
		chart.chartType = "radar";
		chart.data = "Name,A\nx,1";
		chart.title = "Sales";
		kinds.add(chart);
		TableBox table = new TableBox(doc);
		// The arguments are rows, columns, column width and row height, as the spans test shows:
		// initGrid(2, 3, 96, 24) gives colWidths "96,96,96" and rowHeights "24,24".
		table.initGrid(2, 2, 50, 20);
		table.headerRows = 1;
		table.getCell(1, 1).setString("total");
		kinds.add(table);
		GraphicModel gshape = new GraphicModel(doc);
		gshape.content = "<rect width=\"10\"/>";
		kinds.add(gshape);
		GroupShape ext = new GroupShape(doc);
		ext.extType = "clock";
		ext.setAttribute("value", "3:00:00");
		kinds.add(ext);
		// This element carries its own Document2 with a single paragraph reading "Inner", which is
		// read back from the loaded file further down.
		EditAction xdoc = new EditAction(doc);
		xdoc.kind = "__comp";
		xdoc.display = "content";
		xdoc.paramText = "a=1\nb=2";
		xdoc.document = new Document2();
		Block inner = new Block(xdoc.document);
		inner.newRun().text = "Inner";
		xdoc.document.blocks.add(inner);
		kinds.add(xdoc);
		RichTextBox html = new RichTextBox(doc);
		html.dataField = "content";
		html.dataFormat = "html";
		html.setAttribute("content", "<b>x</b>");
		kinds.add(html);
		DocCall call = new DocCall(doc);
		call.href = "#_H_1";
		kinds.add(call);
		Placeholder list = new Placeholder(doc);
		list.setAttribute("data", "${rows}");
		kinds.add(list);
		LabelBox condition = new LabelBox(doc);
		condition.setAttribute("condition", "a>1");
		kinds.add(condition);
		ForBox forLoop = new ForBox(doc);
		forLoop.setAttribute("to", "4");
		kinds.add(forLoop);
		HttpBox http = new HttpBox(doc);
		http.setAttribute("url", "http://localhost/");
		kinds.add(http);
		GlyphElement glyph = new GlyphElement(doc);
		glyph.outline.setPath("M 0 0 L 9 9 Z");
		glyph.outline.setText("A");
		kinds.add(glyph);
		Token emoji = new Token(doc);
		emoji.enabled = "false";
		kinds.add(emoji);
		BarcodeElement barcode = new BarcodeElement(doc);
		barcode.barcodeType = "Code128";
		barcode.value = "12345";
		kinds.add(barcode);
		LoopElement loop = new LoopElement(doc);
		loop.tarType = "content";
		kinds.add(loop);
		// Each element gets a distinct left position (0, 10, 20, and so on) and name (e0, e1, and
		// so on), so elements swapped in order would not compare equal.
		for (int i = 0; i < kinds.size(); i++) {
			kinds.get(i).left = 10 * i;
			kinds.get(i).name = "e" + i;
		}
		doc.shapes.addAll(kinds);

		Document2 loaded = reopen(doc, dir.resolve("kinds.xdoc"));

		assertEquals(kinds.size(), loaded.shapes.size());
		for (int i = 0; i < kinds.size(); i++) {
			PropertyMap before = kinds.get(i);
			PropertyMap after = (PropertyMap) loaded.shapes.get(i);
			// The message is the element's type, so a failure names the kind that did not survive.
			assertEquals(before.getClass(), after.getClass(), before.type);
			assertEquals(before.type, after.type);
			// toMap compares the attribute values, while the build comparison checks the whole
			// serialized text, including any child content.
			assertEquals(before.toMap(), after.toMap(), before.type);
			assertEquals(KeywordBuilder.build(before), KeywordBuilder.build(after));
		}
		// Nested content is checked directly: the sub-document's paragraph, the table cell's text,
		// the outline path and the Sketch background.
		assertEquals("Inner", ((EditAction) loaded.shapes.get(kinds.indexOf(xdoc))).document.blocks.get(0).toString());
		assertEquals("total", ((TableBox) loaded.shapes.get(kinds.indexOf(table))).getCell(1, 1).toString());
		assertEquals("M 0 0 L 9 9 Z", ((GlyphElement) loaded.shapes.get(kinds.indexOf(glyph))).outline.values.get("path"));
		assertEquals(Color.GRAY, ((Sketch) loaded.shapes.get(kinds.indexOf(stext))).background);
	}

	@Test
	void aMergedCellKeepsItsSpans() throws Exception {
		Document2 doc = new Document2();
		TableBox table = new TableBox(doc);
		// Two rows of 24 and three columns of 96.
		table.initGrid(2, 3, 96, 24);
		// Cell (0,1) spans two columns and two rows, so it covers places (0,2), (1,1) and (1,2).
		// Those cells are removed, which leaves three: (0,0), (0,1) and (1,0).
		PropertyMap merged = table.getCell(0, 1);
		merged.colSpan = 2;
		merged.rowSpan = 2;
		table.children.remove(table.getCell(0, 2));
		table.children.remove(table.getCell(1, 1));
		table.children.remove(table.getCell(1, 2));
		// The table sits inside a paragraph, so the loaded copy is reached through
		// blocks[0].children[0].
		Block para = new Block(doc);
		para.children.add(table);
		doc.blocks.add(para);

		TableBox loaded = (TableBox) ((Block) reopen(doc, dir.resolve("table.xdoc")).blocks.get(0)).children.get(0);

		assertEquals("96,96,96", loaded.colWidths);
		assertEquals("24,24", loaded.rowHeights);
		assertEquals(3, loaded.children.size());
		PropertyMap cell = loaded.getCell(0, 1);
		assertEquals(2, cell.colSpan);
		assertEquals(2, cell.rowSpan);
		assertEquals(1, loaded.getCell(1, 0).colSpan);
		assertNull(loaded.getCell(1, 1));
		// A grid built by hand, in which null marks a place that another cell covers.
		PropertyMap[][] grid = { { loaded.getCell(0, 0), cell, null }, { loaded.getCell(1, 0), null, null } };
		// Bounds of (0,1): x is 96, the width of column 0; y is 0; the width is 96 + 96 = 192 for
		// two columns; the height is 24 + 24 = 48 for two rows.
		assertEquals(new Rectangle(96, 0, 192, 48),
				TableBox.getCellBounds(new int[] { 24, 24 }, new int[] { 96, 96, 96 }, grid, 0, 1));
		// A span running past the grid is cut at its edge.
		cell.colSpan = 5;
		// Starting at column 1, only columns 1 and 2 exist, so a colSpan of 5 still gives a width
		// of 192.
		assertEquals(new Rectangle(96, 0, 192, 48),
				TableBox.getCellBounds(new int[] { 24, 24 }, new int[] { 96, 96, 96 }, grid, 0, 1));
		// Sizes are added for the rows and columns cells cover beyond them.
		cell.rowSpan = 3;
		// With rowSpan 3 from row 0, the rows grow to 3, giving "24,24,24". With colSpan 5 from
		// column 1, the columns grow to 1 + 5 = 6, giving six widths of 96.
		loaded.computeGrid();
		assertEquals("24,24,24", loaded.rowHeights);
		assertEquals("96,96,96,96,96,96", loaded.colWidths);
	}

	@Test
	void theExtensionElementIsDrawnByTheClassOfItsKind() throws Exception {
		GroupShape ext = new GroupShape(new Document2());
		ext.extType = "clock";
		ext.width = 200;
		ext.height = 150;
		ext.setAttribute("value", "3:00:00");
		// The ExtEle built here carries the element's attributes and its width and height, as the
		// assertions below check.
		ExtEle ele = ext.createExtEle();
		assertEquals(EleClock.class, ele.getClass());
		assertEquals("3:00:00", ele.getAttribute("value"));
		assertEquals(200, ele.getWidth());
		assertEquals(150, ele.getHeight());
		// A kind with no drawing class gives null rather than an exception.
		ext.extType = "nosuchkind";
		assertNull(ext.createExtEle());
	}
}
