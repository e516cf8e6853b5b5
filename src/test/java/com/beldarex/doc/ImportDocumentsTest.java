/*
 * Checks that each importer turns a file into a Document2 with the expected blocks, runs, tables
 * and properties: HtmlConverter, WordDocReader, DocxFormat, XlsxImporter, PdfConverter,
 * EpubReader, and the DocExporter and HeadingUtil dispatch by format name or file extension.
 * child() and run() reach into the content tree by index. zip() builds office and epub packages in
 * memory, so each test carries its own input inline. The plug-in test changes doc.xFormat and the
 * shared FormatRegistry state and restores both in finally.
 */
package com.beldarex.doc;

import static org.junit.jupiter.api.Assertions.*;

import com.hg.util.HgException;

import java.awt.Color;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;

/**
 * Opening HTML, Word, XLSX, PDF, EPUB, PPTX and Markdown files.
 */
public class ImportDocumentsTest {

	/**
	 * Throws ClassCastException if the node is not a ContentNode, and IndexOutOfBoundsException if
	 * i is out of range.
	 */
	private static Object child(Object node, int i) {
		return ((ContentNode) node).children.get(i);
	}

	private static TextRun run(Object block, int i) {
		return (TextRun) child(block, i);
	}

	/**
	 * Names and texts are paired by index; each text is stored as UTF-8 under its name.
	 */
	private static byte[] zip(String[] names, String[] texts) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ZipOutputStream z = new ZipOutputStream(out);
		for (int i = 0; i < names.length; i++) {
			z.putNextEntry(new ZipEntry(names[i]));
			z.write(texts[i].getBytes("UTF-8"));
		}
		// ZipOutputStream writes the central directory on close, so the bytes form a complete zip
		// only after this call.
		z.close();
		return out.toByteArray();
	}

	@Test
	public void htmlPageOpensWithItsHeadingParagraphsTableAndImage() throws Exception {
		String html = "<html><head><title>Page</title></head><body><h1>Main</h1>"
				+ "<p style=\"color:#ff0000;font-size:12pt;margin-left:50%\"><b>Bold</b> red</p>"
				+ "<table><tr><td>a</td><td>b</td></tr><tr><td colspan=\"2\">c</td></tr></table>"
				+ "<p><img src=\"img/p.png\" width=\"40\" height=\"30\"><a href=\"/top.html\">top</a></p>"
				+ "<div width=\"100\" height=\"50\" style=\"x_href:http://ex.com/help\">box</div></body></html>";
		// The second argument is the page's location, which relative and root paths are resolved
		// against.
		Document2 doc = HtmlConverter.parse(new StringReader(html), "http://ex.com/doc/page.html");
		assertEquals("Page", doc.getProperty("title"));
		// The five blocks are the h1, the styled paragraph, the block holding the table, the
		// image-and-link paragraph, and the div.
		assertEquals(5, doc.blocks.size());
		Block h1 = (Block) doc.blocks.get(0), p = (Block) doc.blocks.get(1);
		assertEquals(1, h1.headingLevel);
		assertEquals("Main", h1.toString());
		// A percentage is a share of the page width (794 here).
		assertEquals(397, p.leftIndent);
		assertTrue(run(p, 0).bold);
		assertEquals(Color.RED, run(p, 1).color);
		// 12pt becomes 16, i.e. 12 × 4/3, the point-to-pixel ratio at 96 per inch.
		assertEquals(16, run(p, 1).fontSize);
		TableBox table = (TableBox) child(doc.blocks.get(2), 0);
		assertEquals(3, table.children.size());
		assertEquals("c", table.getCell(1, 0).toString());
		// The colspan="2" cell sits at row 1, column 0 and spans both columns.
		assertEquals(2, table.getCell(1, 0).colSpan);
		ImageBox img = (ImageBox) child(doc.blocks.get(3), 0);
		// A relative src is resolved against the page's folder.
		assertEquals("http://ex.com/doc/img/p.png", img.src);
		assertEquals(40, img.width);
		// A path starting with / goes to the root of the host, not of the page's folder.
		assertEquals("http://ex.com/top.html", run(doc.blocks.get(3), 1).href);
		// A CSS value keeps the colons after the first one.
		assertEquals("http://ex.com/help", ((PropertyMap) child(doc.blocks.get(4), 0)).href);

		// A path from the root goes to the root of a file location too; parseString has no location.
		doc = HtmlConverter.parse(new StringReader("<p><a href=\"/top.html\">t</a></p>"), "file:/tmp/site/page.html");
		assertEquals("file:/top.html", run(doc.blocks.get(0), 0).href);
		doc = HtmlConverter.parseString("<html><body><p><img src=\"p.png\" width=\"4\" height=\"3\"></p></body></html>");
		assertEquals("p.png", ((ImageBox) child(doc.blocks.get(0), 0)).src);
		// a short local path keeps its folder
		doc = HtmlConverter.parse(new StringReader("<p><img src=\"p.png\" width=\"4\" height=\"3\"></p>"), "/tmp/y.html");
		// For a plain file path, the image is looked up in the page's folder, /tmp.
		assertEquals("/tmp/p.png", ((ImageBox) child(doc.blocks.get(0), 0)).src);
	}

	@Test
	public void htmlPercentFontSizeIsAShareOfTheDefaultSize() throws Exception {
		Document2 doc = HtmlConverter.parseString("<p><span style=\"font-size:150%\">big</span></p>");
		// The share is taken with integer math, so 150% is the default size * 3 / 2.
		assertEquals(XFont.defaultFontSize * 3 / 2, run(doc.blocks.get(0), 0).fontSize);
	}

	@Test
	public void wordDocumentOpensWithItsParagraphsAndList() throws Exception {
		// The .doc file is loaded as a resource next to this class, and an empty options map is
		// passed.
		Document2 doc = new WordDocReader().read(getClass().getResourceAsStream("list.doc"), new HashMap());
		assertEquals("Word test", doc.getProperty("title"));
		assertEquals(4, doc.blocks.size());
		assertEquals("First paragraph.", doc.blocks.get(0).toString());
		assertEquals("Second paragraph.", doc.blocks.get(1).toString());
		assertTrue(run(doc.blocks.get(1), 0).bold);
		// The list numbers (lower roman here) go in front of the items, which are indented.
		assertEquals("i Alpha", doc.blocks.get(2).toString());
		assertEquals("ii Beta", doc.blocks.get(3).toString());
		assertTrue(((Block) doc.blocks.get(3)).leftIndent > 0);
	}

	@Test
	public void docxRunsKeepTheFormattingTheySwitchOff() throws Exception {
		byte[] docx = zip(new String[] { "word/document.xml" },
				new String[] { "<w:document xmlns:w=\"http://schemas.openxmlformats.org/wordprocessingml/2006/main\"><w:body><w:p>"
						+ "<w:r><w:rPr><w:b/><w:i w:val=\"true\"/></w:rPr><w:t>On</w:t></w:r>"
						+ "<w:r><w:rPr><w:b w:val=\"0\"/><w:i w:val=\"false\"/><w:u w:val=\"none\"/><w:strike w:val=\"0\"/></w:rPr><w:t>Off</w:t></w:r>"
						+ "</w:p></w:body></w:document>" });
		Block p = (Block) new DocxFormat().read(new ByteArrayInputStream(docx)).blocks.get(0);
		assertTrue(run(p, 0).bold && run(p, 0).italic);
		TextRun off = run(p, 1);
		// Setting a value of 0, false or none turns each switch off, whereas a bare <w:b/> turns
		// it on.
		assertFalse(off.bold || off.italic || off.strike || off.underline != 0);
	}

	@Test
	public void xlsxSheetOpensAsTable() throws Exception {
		String ns = " xmlns=\"http://schemas.openxmlformats.org/spreadsheetml/2006/main\"";
		// In the styles part, xf 1 points to font 1, which has <b/>, and xf 2 carries numFmtId 14,
		// a date format.
		byte[] xlsx = zip(new String[] { "xl/workbook.xml", "xl/styles.xml", "xl/sharedStrings.xml", "xl/worksheets/sheet1.xml" },
				new String[] { "<workbook" + ns + "><sheets><sheet name=\"Data\" sheetId=\"1\"/></sheets></workbook>",
						"<styleSheet" + ns + "><fonts><font><sz val=\"11\"/></font><font><b/><sz val=\"12\"/></font></fonts>"
								+ "<cellXfs><xf fontId=\"0\" numFmtId=\"0\"/><xf fontId=\"1\" numFmtId=\"0\"/><xf fontId=\"0\" numFmtId=\"14\"/></cellXfs></styleSheet>",
						"<sst" + ns + "><si><t>Name</t></si><si><r><t>Ap</t></r><r><t>ple</t></r></si></sst>",
						"<worksheet" + ns + "><sheetData>"
								+ "<row r=\"1\"><c r=\"A1\" t=\"s\" s=\"1\"><v>0</v></c><c r=\"B1\"><v>2</v></c></row>"
								+ "<row r=\"2\"><c r=\"A2\" t=\"s\"><v>1</v></c><c r=\"B2\"><v>3</v></c></row>"
								+ "<row r=\"4\"><c r=\"A4\" s=\"2\"><v>45000</v></c><c r=\"B4\" s=\"2\"/></row>"
								+ "</sheetData><mergeCells><mergeCell ref=\"A4:B4\"/></mergeCells></worksheet>" });
		Document2 doc = new XlsxImporter().read2(new ByteArrayInputStream(xlsx));
		TableBox table = (TableBox) child(doc.blocks.get(0), 0);
		assertEquals("Data", table.name);
		// Rows are placed by their r attribute: row 4 leaves row 3 empty.
		assertEquals(4, table.rowHeights.split(",").length);
		// Row 3 has no cells, so it gives ",". A4's number is printed as a date through style 2.
		// B4 has no value, so it leaves the last field empty.
		assertEquals("Name,2\nApple,3\n,\n2023-03-15,", table.toString().replace("\r", "").trim());
		// A1 uses style s=1, whose font is bold, so the first run of its first block is bold.
		assertTrue(run(child(table.getCell(0, 0), 0), 0).bold);
		// The merge A4:B4 gives the cell at row index 3 a colSpan of 2.
		assertEquals(2, table.getCell(3, 0).colSpan);
	}

	@Test
	public void pdfOpensAsItsSourceOrAsPagePictures() throws Exception {
		Document2 src = new Document2();
		Block para = new Block(src);
		para.newRun().text = "Source kept";
		src.blocks.add(para);
		// In round 0 the PDF is plain; in round 1 its keywords carry the source document built by
		// KeywordBuilder.
		for (int keep = 0; keep < 2; keep++) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			com.lowagie.text.Document pdf = new com.lowagie.text.Document(com.lowagie.text.PageSize.LETTER);
			com.lowagie.text.pdf.PdfWriter.getInstance(pdf, out);
			pdf.addTitle("Two pages");
			pdf.addSubject("Both pages");
			if (keep == 1)
				pdf.addKeywords(KeywordBuilder.build(src));
			pdf.open();
			pdf.add(new com.lowagie.text.Paragraph("Page one"));
			pdf.newPage();
			pdf.add(new com.lowagie.text.Paragraph("Page two"));
			pdf.close();
			Document2 doc = new PdfConverter().toDocument(new ByteArrayInputStream(out.toByteArray()), new HashMap());
			if (keep == 1) {
				// When the keywords hold a source, the converter rebuilds the document from it
				// rather than from the pages.
				assertEquals("Source kept", doc.blocks.get(0).toString());
			} else {
				assertEquals("Two pages", doc.getProperty("title"));
				// The PDF subject is read into the document info as its description.
				assertEquals("Both pages", doc.getInfo().getDescription(), "the subject is the description an export writes");
				assertEquals(813, doc.getPageLayout().width);
				assertEquals(2, doc.blocks.size());
				// Each page becomes a GroupShape of extension type svg; block 1 holds the second
				// page.
				GroupShape page = (GroupShape) child(doc.blocks.get(1), 0);
				assertEquals("svg", page.extType);
				assertTrue(((String) page.getAttribute("text")).indexOf("<svg") >= 0);
				// Converted to pictures: a zip of one PNG a page, or the first page as SVG.
				ByteArrayOutputStream images = new ByteArrayOutputStream();
				PdfConverter.exportPdf(out.toByteArray(), "png.zip", java.awt.image.BufferedImage.TYPE_INT_RGB, images);
				java.util.zip.ZipInputStream zip = new java.util.zip.ZipInputStream(new ByteArrayInputStream(images.toByteArray()));
				// Entries are named by page number, starting at 1, with one entry per page and
				// nothing after the last.
				assertEquals("1.png", zip.getNextEntry().getName());
				assertEquals(813, javax.imageio.ImageIO.read(zip).getWidth());
				assertEquals("2.png", zip.getNextEntry().getName());
				assertNull(zip.getNextEntry());
				ByteArrayOutputStream svg = new ByteArrayOutputStream();
				PdfConverter.exportPdf(out.toByteArray(), "svg", 0, svg);
				assertTrue(svg.toString("UTF-8").indexOf("<svg") >= 0);
			}
		}
		// A broken file gives a document holding the error.
		Document2 doc = new PdfConverter().toDocument(new ByteArrayInputStream("%PDF-1.4 broken".getBytes("UTF-8")), new HashMap());
		assertEquals(1, doc.blocks.size());
		assertTrue(doc.blocks.get(0).toString().length() > 0);
	}

	@Test
	public void epubOpensItsChaptersInReadingOrder() throws Exception {
		// The manifest lists two.xhtml before one.xhtml, but the spine orders a then b, so the
		// chapters follow the spine.
		byte[] epub = zip(new String[] { "META-INF/container.xml", "OEBPS/book.opf", "OEBPS/one.xhtml", "OEBPS/two.xhtml" },
				new String[] { "<container><rootfiles><rootfile full-path=\"OEBPS/book.opf\"/></rootfiles></container>",
						"<package xmlns=\"http://www.idpf.org/2007/opf\"><metadata xmlns:dc=\"http://purl.org/dc/elements/1.1/\">"
								+ "<dc:title>Book</dc:title><dc:creator>Ann</dc:creator></metadata><manifest>"
								+ "<item id=\"b\" href=\"two.xhtml\"/><item id=\"a\" href=\"one.xhtml\"/></manifest>"
								+ "<spine><itemref idref=\"a\"/><itemref idref=\"b\"/></spine></package>",
						"<?xml version=\"1.0\"?><html xmlns=\"http://www.w3.org/1999/xhtml\" xml:lang=\"en\"><body><h1>One</h1><p>First</p></body></html>",
						"<html><body><p>Second</p></body></html>" });
		Document2 doc = new EpubReader().read(new ByteArrayInputStream(epub));
		assertEquals("Book", doc.getProperty("title"));
		assertEquals("Ann", doc.getProperty("author"));
		// The three blocks are the heading and paragraph of chapter one and the paragraph of
		// chapter two.
		assertEquals(3, doc.blocks.size());
		assertEquals("One", doc.blocks.get(0).toString());
		assertEquals("Second", doc.blocks.get(2).toString());
		// Each chapter after the first starts a new page.
		assertTrue(((Block) doc.blocks.get(1)).pageBreak);
		HgException e = assertThrows(HgException.class,
				() -> new EpubReader().read(new ByteArrayInputStream(zip(new String[] { "a.txt" }, new String[] { "a" }))));
		assertTrue(e.getMessage().indexOf("container.xml") > 0);
	}

	@Test
	public void markdownAndPluginFormatsOpenThroughTheDispatcher() throws Exception {
		Document2 doc = DocExporter.readDocumentAs(new ByteArrayInputStream(
				"# Title\n\nSome **bold** text.\n\n1. one\n2. two\n".getBytes("UTF-8")), "md", "");
		assertEquals("Title", doc.getProperty("title"));
		assertTrue(run(doc.blocks.get(1), 1).bold);
		// The numbered list is stored as the prefix pattern "{1}.", not as literal numbers.
		assertEquals("{1}.", ((Block) doc.blocks.get(2)).prefix);

		System.setProperty("doc.xFormat", FormatRegistryTest.LinesFormat.class.getName());
		// The registry is reset so that it reads the property just set.
		FormatRegistry.initialized = false;
		try {
			doc = DocExporter.readDocumentWith(new ByteArrayInputStream("one\ntwo".getBytes("UTF-8")), "lines", "", new HashMap());
			assertEquals("two", doc.blocks.get(1).toString());
			// A plug-in reader's name also counts as a text extension for HeadingUtil.
			assertTrue(com.hg.doc.HeadingUtil.isTextExtension("lines"));
		} finally {
			System.clearProperty("doc.xFormat");
			FormatRegistry.init("");
		}

		// A file is opened by its extension.
		java.io.File csv = java.io.File.createTempFile("import", ".csv");
		java.nio.file.Files.write(csv.toPath(), "a,b\n1,2\n".getBytes("UTF-8"));
		try {
			TableBox table = (TableBox) child(com.hg.doc.HeadingUtil.openDoc(csv.getPath()).blocks.get(0), 0);
			// Cell (1,1) is the second row's second field, "2".
			assertEquals("2", table.getCell(1, 1).toString());
		} finally {
			csv.delete();
		}
	}

	@Test
	public void htmlKeepsTheSpacesAroundInlineTagsButNotAtAParagraphsEdges() throws Exception {
		// Spaces next to <b> inside the text are kept, while the line break and spaces at the
		// paragraph's start and end are dropped.
		Document2 doc = HtmlConverter.parseString("<p>First paragraph with <b>bold words</b> inside.</p><p>\n <i>one</i> <b>two</b> </p>");
		assertEquals("First paragraph with bold words inside.", doc.blocks.get(0).toString());
		assertEquals("one two", doc.blocks.get(1).toString());
	}
}
