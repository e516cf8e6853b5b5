/*
 * Exports one sample document through DocExporter.writeFormat and HtmlExporter and reads each
 * result back with a reader for its format. HTML is checked with regular expressions, EPUB and
 * DOCX as zip entries searched with dom4j, XLS and PPT with Apache POI, RTF with the JDK's
 * RTFEditorKit and SVG through PrintRenderer. sample places a heading, a paragraph, a block
 * holding a 2 by 2 table and a block holding an image at blocks 0 to 3, and the tests index into
 * those fixed positions. A test that changes the document builds its own fresh sample first.
 */
package com.beldarex.doc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.hg.util.HexUtil;
import com.hg.util.HgException;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.imageio.ImageIO;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.rtf.RTFEditorKit;

import org.apache.poi.hslf.usermodel.SlideShow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;
import org.junit.jupiter.api.Test;

/** The writers of DocExporter's format table, each on one document. */
public class ExportFormatsTest {

	/**
	 * Returns a Block whose only run holds the text.
	 */
	static Block paragraph(Document2 doc, String text) {
		Block block = new Block(doc);
		block.newRun().text = text;
		return block;
	}

	/** A heading, a paragraph, a bordered 2x2 table "Sales" (A1 B1 / A2 B2) and an image. */
	static Document2 sample() throws Exception {
		Document2 doc = new Document2();
		doc.properties.put("title", "Report");
		Block heading = paragraph(doc, "Quarterly Report");
		heading.headingLevel = 1;
		doc.blocks.add(heading);
		doc.blocks.add(paragraph(doc, "Sales grew in spring."));
		TableBox table = new TableBox(doc);
		table.name = "Sales";
		table.colWidths = "120,120";
		table.rowHeights = "30,30";
		// Cells are added row by row, so children 0 to 3 are A1, B1, A2 and B2. Row, column and
		// the parent links in both directions are set by hand.
		for (int r = 0; r < 2; r++) {
			for (int c = 0; c < 2; c++) {
				TableCell cell = new TableCell(doc);
				cell.row = r;
				cell.column = c;
				// The DOCX test expects this black as w:color 000000 on the cell border.
				cell.color = Color.BLACK;
				// For c = 1 and r = 0 this gives 'B' followed by "1", which is "B1".
				Block text = paragraph(doc, (char) ('A' + c) + String.valueOf(r + 1));
				text.parent = cell;
				cell.children.add(text);
				cell.parent = table;
				table.children.add(cell);
			}
		}
		Block holder = new Block(doc);
		holder.children.add(table);
		doc.blocks.add(holder);
		ImageBox image = new ImageBox(doc);
		// An all-black 40 by 30 picture, which is also encoded as a PNG data URI in src, so an
		// exporter can use either the image or the src.
		image.image = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(image.image, "png", png);
		image.src = "data:image/png;base64," + HexUtil.encodeBase64(png.toByteArray());
		image.width = 40;
		image.height = 30;
		Block pictured = new Block(doc);
		pictured.children.add(image);
		doc.blocks.add(pictured);
		return doc;
	}

	static byte[] export(Document2 doc, String format) throws HgException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The export runs with an empty option map.
		DocExporter.writeFormat(doc, out, format, new HashMap());
		return out.toByteArray();
	}

	/** The name and bytes of each entry, in the archive's order. */
	static Map<String, byte[]> unzip(byte[] zip) throws Exception {
		// A LinkedHashMap keeps the entries in archive order.
		Map<String, byte[]> entries = new java.util.LinkedHashMap<>();
		ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip));
		for (ZipEntry e; (e = in.getNextEntry()) != null;)
			entries.put(e.getName(), in.readAllBytes());
		return entries;
	}

	/** The texts of each table row of the HTML, one list a row. */
	static List<List<String>> rows(String html) {
		List<List<String>> rows = new ArrayList<>();
		// The non-greedy DOTALL patterns stop each match at the first closing tag and allow
		// matches to span lines.
		Matcher tr = Pattern.compile("<tr[^>]*>(.*?)</tr>", Pattern.DOTALL).matcher(html);
		while (tr.find()) {
			List<String> cells = new ArrayList<>();
			Matcher td = Pattern.compile("<td[^>]*>(.*?)</td>", Pattern.DOTALL).matcher(tr.group(1));
			while (td.find())
				cells.add(td.group(1).replaceAll("<[^>]*>", "").trim());
			rows.add(cells);
		}
		return rows;
	}

	@Test
	void htmlPutsTheCellsInTheirRows() throws Exception {
		String html = new String(export(sample(), "html"), "UTF-8");
		assertTrue(html.contains("<h1>") && html.contains("Quarterly Report") && html.contains("Sales grew in spring."), html);
		assertEquals(List.of(List.of("A1", "B1"), List.of("A2", "B2")), rows(html));
		assertTrue(html.contains("<img src=\"data:image/png;base64,"), html);
		// The expected 121 and 31 are one pixel more than the 120 by 30 cells set in sample.
		assertTrue(html.contains("border-style:solid") && html.contains("width:121px;height:31px;"), html);
	}

	@Test
	void htmlPageLinksItsResourcesAndMapsItsLinks() throws Exception {
		Document2 form = sample();
		InputElement field = new InputElement(form);
		field.name = "city";
		field.placeholder = "Where?";
		ChartBox chart = new ChartBox(form);
		chart.data = "month,sales\nJan,3\nFeb,5";
		((Block) form.blocks.get(1)).children.add(field);
		((Block) form.blocks.get(1)).children.add(chart);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// With this base URL the stylesheet link is expected under the base, at form/css.
		new HtmlExporter().writeDocument(form, out, "http://host/app/", "key", "", new HashMap(), "");
		String html = out.toString("UTF-8");
		assertTrue(html.contains("href=\"http://host/app/form/css/bootstrap.min.css\""), html);
		assertTrue(html.contains("placeholder=\"Where?\"") && html.contains("name=\"city\""), html);
		assertTrue(html.contains("class=\"xchart\"") && html.contains("'Jan'"), html);
		assertEquals(List.of(List.of("A1", "B1"), List.of("A2", "B2")), rows(html));

		Document2 paged = sample();
		// As a page the document is written as an image with an image map, so the run's link
		// becomes an area.
		paged.setType("page");
		((TextRun) ((Block) paged.blocks.get(1)).children.get(0)).href = "http://example.com/more";
		out = new ByteArrayOutputStream();
		new HtmlExporter().writeDocument(paged, out, "http://host/app", "key", "", new HashMap(), "");
		html = out.toString("UTF-8");
		assertTrue(html.contains("<img id=\"img0\"") && html.contains("usemap=\"#map0\""), html.substring(0, 600));
		// The area's left edge is expected at 96; the other coordinates may be any numbers.
		assertTrue(Pattern.compile("<area shape=\"rect\" coords=\"96,\\d+,\\d+,\\d+\" href=\"http://example.com/more\"").matcher(html).find());
	}

	@Test
	void epubStartsWithTheStoredMimetype() throws Exception {
		byte[] epub = export(sample(), "epub");
		// A zip local file header is 30 bytes, followed by the entry's name, so finding "mimetype"
		// at offset 30 proves it is the first entry.
		assertEquals("mimetype", new String(epub, 30, 8, "US-ASCII"));
		// STORED means the mimetype entry is not compressed.
		assertEquals(ZipEntry.STORED, new ZipInputStream(new ByteArrayInputStream(epub)).getNextEntry().getMethod());
		Map<String, byte[]> entries = unzip(epub);
		assertEquals("application/epub+zip", new String(entries.get("mimetype"), "US-ASCII"));
		Document chapter = DocumentHelper.parseText(new String(entries.get("OPS/c0.html"), "UTF-8"));
		String text = chapter.getRootElement().getStringValue();
		assertTrue(text.contains("Quarterly Report") && text.contains("Sales grew in spring."), text);
		// The sample's image is stored as img1.png, next to a separate cover image.
		assertTrue(entries.containsKey("OPS/images/img1.png") && entries.containsKey("OPS/images/cover.png"), entries.keySet().toString());
	}

	@Test
	void docxHoldsTheTextAndTheTable() throws Exception {
		Map<String, byte[]> entries = unzip(export(sample(), "docx"));
		Document xml = DocumentHelper.parseText(new String(entries.get("word/document.xml"), "UTF-8"));
		// Binds the prefix w to the WordprocessingML namespace for the XPath queries.
		Map<String, String> ns = Map.of("w", "http://schemas.openxmlformats.org/wordprocessingml/2006/main");
		org.dom4j.XPath texts = xml.createXPath("//w:p/w:r/w:t");
		texts.setNamespaceURIs(ns);
		StringBuilder all = new StringBuilder();
		for (Object n : texts.selectNodes(xml))
			all.append(((Node) n).getText()).append('|');
		// startsWith allows further text after the table's cells.
		assertTrue(all.toString().startsWith("Quarterly Report|Sales grew in spring.|A1|B1|A2|B2|"), all.toString());
		org.dom4j.XPath rows = xml.createXPath("//w:tbl/w:tr");
		rows.setNamespaceURIs(ns);
		List<Node> tr = rows.selectNodes(xml);
		assertEquals(2, tr.size());
		// The row's string value joins its cell texts with no separator.
		assertEquals("A2B2", tr.get(1).getStringValue());
		assertTrue(new String(entries.get("word/document.xml"), "UTF-8").contains("<w:left w:val=\"single\" w:color=\"000000\" w:sz=\"5\"/>"));
		String rels = new String(entries.get("word/_rels/document.xml.rels"), "UTF-8");
		Matcher target = Pattern.compile("Target=\"(media/[^\"]+)\"").matcher(rels);
		// The first media target named in the relationships must exist as an entry under word/.
		assertTrue(target.find() && entries.containsKey("word/" + target.group(1)), rels);
	}

	@Test
	void docxWritesLeftAndRightIndentInOneElement() throws Exception {
		Document2 doc = sample();
		((Block) doc.blocks.get(1)).leftIndent = 20;
		((Block) doc.blocks.get(1)).rightIndent = 10;
		String xml = new String(unzip(export(doc, "docx")).get("word/document.xml"), "UTF-8");
		// Both values are scaled by 15: 20 gives 300 and 10 gives 150, and both land in one w:ind
		// element.
		assertTrue(xml.contains("<w:ind w:left=\"300\" w:right=\"150\"/>"), xml);
	}

	@Test
	void xlsWritesEachTableAsASheet() throws Exception {
		HSSFWorkbook book = new HSSFWorkbook(new ByteArrayInputStream(export(sample(), "xls")));
		// The sample gives four sheets. The table's sheet is named after the table, and sheet 3
		// holds a single drawing.
		assertEquals(4, book.getNumberOfSheets());
		assertEquals("Quarterly Report", book.getSheetAt(0).getRow(0).getCell(0).getStringCellValue());
		// a paragraph's text sits in a cell that shows
		assertEquals(List.of(24 * 16, 96 * 36), List.of((int) book.getSheetAt(0).getRow(0).getHeight(), book.getSheetAt(0).getColumnWidth(0)));
		HSSFSheet sales = book.getSheet("Sales");
		assertEquals("A1", sales.getRow(0).getCell(0).getStringCellValue());
		assertEquals("B1", sales.getRow(0).getCell(1).getStringCellValue());
		assertEquals("B2", sales.getRow(1).getCell(1).getStringCellValue());
		assertEquals(1, book.getSheetAt(3).getDrawingPatriarch().getChildren().size());

		Document2 table = sample();
		// As a table document the export is a single sheet, and a cell whose text is "42.5" is
		// written as a number.
		table.setType("table");
		// Block 2 is the holder, its child 0 is the table, and child 3 of the table is the B2
		// cell.
		TableCell number = (TableCell) ((TableBox) ((Block) table.blocks.get(2)).children.get(0)).children.get(3);
		((TextRun) ((Block) number.children.get(0)).children.get(0)).text = "42.5";
		book = new HSSFWorkbook(new ByteArrayInputStream(export(table, "xls")));
		assertEquals(1, book.getNumberOfSheets());
		assertEquals("A2", book.getSheetAt(0).getRow(1).getCell(0).getStringCellValue());
		assertEquals(42.5, book.getSheetAt(0).getRow(1).getCell(1).getNumericCellValue());
	}

	@Test
	void xlsLeavesTheElementSizes() throws Exception {
		Document2 doc = sample();
		ImageBox image = (ImageBox) ((Block) doc.blocks.get(3)).children.get(0);
		export(doc, "xls");
		// Exporting to XLS must leave the image model's 40 by 30 size as it was.
		assertEquals(List.of(40, 30), List.of(image.width, image.height));
	}

	@Test
	void csvAndTextHoldTheTextAndTheTableRows() throws Exception {
		assertEquals(List.of("Quarterly Report", "Sales grew in spring.", "A1,B1", "A2,B2"),
				new String(export(sample(), "csv"), "UTF-8").lines().toList());
		Document2 doc = sample();
		doc.blocks.add(1, paragraph(doc, "a, \"quoted\" line"));
		// The text export separates cells with tabs and ends with an empty line, while the CSV
		// export uses commas.
		assertEquals(List.of("Quarterly Report", "a, \"quoted\" line", "Sales grew in spring.", "A1\tB1", "A2\tB2", ""),
				new String(export(doc, "txt"), "UTF-8").lines().toList());
		// A CSV field holding a comma or quotes is wrapped in quotes, and each inner quote is
		// doubled.
		assertEquals("\"a, \"\"quoted\"\" line\"", new String(export(doc, "csv"), "UTF-8").lines().toList().get(1));
		// An unknown format name throws an HgException with this exact message.
		HgException e = assertThrows(HgException.class, () -> export(sample(), "xyz"));
		assertEquals("Output format xyz is not supported", e.getMessage());
	}

	@Test
	void rtfReadsBackWithTheJdkKit() throws Exception {
		Document2 doc = sample();
		Block para = (Block) doc.blocks.get(1);
		((TextRun) para.children.get(0)).color = Color.RED;
		TextRun plain = new TextRun(doc);
		plain.text = " Costs fell.";
		para.children.add(plain);
		byte[] rtf = export(doc, "rtf");
		// ISO-8859-1 maps every byte to one character, so the \pict control word can be found in
		// any RTF bytes.
		assertTrue(new String(rtf, "ISO-8859-1").contains("\\pict"), "the image is a picture");
		DefaultStyledDocument read = new DefaultStyledDocument();
		new RTFEditorKit().read(new ByteArrayInputStream(rtf), read, 0);
		String text = read.getText(0, read.getLength());
		for (String s : new String[] { "Quarterly Report", "Sales grew in spring.", "A1", "B1", "A2", "B2" })
			assertTrue(text.contains(s), s + " in " + text);
		// The table's cells must appear in reading order: A1, then B1, then A2.
		assertTrue(text.indexOf("A1") < text.indexOf("B1") && text.indexOf("B1") < text.indexOf("A2"), text);
		// the colour of a run ends with it
		assertEquals(Color.RED, javax.swing.text.StyleConstants.getForeground(read.getCharacterElement(text.indexOf("Sales")).getAttributes()));
		assertEquals(Color.BLACK, javax.swing.text.StyleConstants.getForeground(read.getCharacterElement(text.indexOf("Costs")).getAttributes()));
	}

	@Test
	void pptHasASlideForEachPage() throws Exception {
		Document2 doc = sample();
		((Block) doc.blocks.get(1)).pageBreak = true;
		SlideShow show = new SlideShow(new ByteArrayInputStream(export(doc, "ppt")));
		assertEquals(2, show.getSlides().length);
		assertEquals(2, show.getPictureData().length);
		// A width of 794 times 0.75 is 595.5, which rounds to 596.
		assertEquals(Math.round(794 * 0.75), show.getPageSize().width);
		// The export must not change the document's scale.
		assertEquals(1.0, doc.scale);
	}

	@Test
	void svgParsesAndHoldsTheText() throws Exception {
		Document2 doc = sample();
		((TextRun) ((Block) doc.blocks.get(1)).children.get(0)).fontName = ""; // the default font
		// The SVG bytes are parsed back into a dom4j Document.
		Document svg = PrintRenderer.render(new ByteArrayInputStream(export(doc, "svg")), null, true);
		assertEquals("svg", svg.getRootElement().getName());
		StringBuilder text = new StringBuilder();
		// Matching on local-name finds the text elements whatever namespace the SVG uses.
		for (Object n : svg.getRootElement().selectNodes("//*[local-name()='text']"))
			text.append(((Node) n).getText()).append('|');
		assertTrue(text.indexOf("Quarterly Report|Sales grew in spring.|A1|B1|A2|B2|") >= 0, text.toString());
		// The view box starts at the origin and is 794 wide.
		assertTrue(svg.getRootElement().attributeValue("viewBox").startsWith("0 0 794"));
	}
}
