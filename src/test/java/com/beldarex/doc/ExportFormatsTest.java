package com.beldarex.doc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.rtf.RTFEditorKit;

import org.apache.poi.hslf.usermodel.SlideShow;
import org.dom4j.Document;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;
import org.junit.jupiter.api.Test;

/** The writers of DocExporter's format table, each on one document. */
public class ExportFormatsTest {

	static Block paragraph(Document2 doc, String text) {
		Block block = new Block(doc);
		block.newRun().text = text;
		block.parent = null;
		return block;
	}

	/** A heading, a paragraph, a 2x2 table (A1 B1 / A2 B2) and an image. */
	static Document2 sample() {
		Document2 doc = new Document2();
		doc.properties.put("title", "Report");
		Block heading = paragraph(doc, "Quarterly Report");
		heading.headingLevel = 1;
		doc.blocks.add(heading);
		doc.blocks.add(paragraph(doc, "Sales grew in spring."));
		TableBox table = new TableBox(doc);
		table.name = "Sales";
		table.initGrid(2, 2, 120, 30);
		table.color = Color.BLACK;
		for (int i = 0; i < table.children.size(); i++) {
			PropertyMap cell = (PropertyMap) table.children.get(i);
			Block text = paragraph(doc, (char) ('A' + cell.column) + String.valueOf(cell.row + 1));
			text.parent = cell;
			cell.children.add(text);
		}
		Block holder = new Block(doc);
		holder.children.add(table);
		doc.blocks.add(holder);
		ImageBox image = new ImageBox(doc);
		image.image = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
		image.width = 40;
		image.height = 30;
		Block pictured = new Block(doc);
		pictured.children.add(image);
		doc.blocks.add(pictured);
		return doc;
	}

	@Test
	void csvAndTextHoldTheTextAndTheTableRows() {
		StringWriter csv = new StringWriter();
		new CsvWriter(sample(), new PrintWriter(csv)).write();
		assertEquals(List.of("Quarterly Report", "Sales grew in spring.", "A1,B1", "A2,B2"), csv.toString().lines().toList());

		StringWriter text = new StringWriter();
		Document2 doc = sample();
		doc.blocks.add(1, paragraph(doc, "a, \"quoted\" line"));
		new TextWriter().write(doc, new PrintWriter(text));
		assertEquals(List.of("Quarterly Report", "a, \"quoted\" line", "Sales grew in spring.", "A1\tB1", "A2\tB2", ""),
				text.toString().lines().toList());
		csv = new StringWriter();
		new CsvWriter(doc, new PrintWriter(csv)).write();
		assertEquals("\"a, \"\"quoted\"\" line\"", csv.toString().lines().toList().get(1));
	}

	@Test
	void rtfReadsBackWithTheJdkKit() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		RtfWriter.write(sample(), out);
		DefaultStyledDocument read = new DefaultStyledDocument();
		new RTFEditorKit().read(new ByteArrayInputStream(out.toByteArray()), read, 0);
		String text = read.getText(0, read.getLength());
		for (String s : new String[] { "Quarterly Report", "Sales grew in spring.", "A1", "B1", "A2", "B2" })
			assertTrue(text.contains(s), s + " in " + text);
		assertTrue(text.indexOf("A1") < text.indexOf("B1") && text.indexOf("B1") < text.indexOf("A2"), text);
	}

	@Test
	void pptHasASlideForEachPage() throws Exception {
		Document2 doc = sample();
		((Block) doc.blocks.get(1)).pageBreak = true;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		new PptWriter(doc).write(out);
		SlideShow show = new SlideShow(new ByteArrayInputStream(out.toByteArray()));
		assertEquals(2, show.getSlides().length);
		assertEquals(2, show.getPictureData().length);
		assertEquals(Math.round(794 * 0.75), show.getPageSize().width);
	}

	@Test
	void svgParsesAndHoldsTheText() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintRenderer.render(sample(), "svg", out);
		Document svg = PrintRenderer.render(new ByteArrayInputStream(out.toByteArray()), null, true);
		assertEquals("svg", svg.getRootElement().getName());
		StringBuilder text = new StringBuilder();
		for (Object n : svg.getRootElement().selectNodes("//*[local-name()='text']"))
			text.append(((Node) n).getText());
		assertTrue(text.indexOf("Quarterly Report") >= 0 && text.indexOf("B2") >= 0, text.toString());
		assertTrue(svg.getRootElement().attributeValue("viewBox").startsWith("0 0 794"));
	}
}
