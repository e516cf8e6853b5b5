/*
 * Checks that each import reader turns another format into a Document2: CSV and XLS become a
 * single table, RTF becomes styled paragraphs, PPT and PPTX slides become pages of positioned
 * text, SVG becomes one svg group, a JPD package becomes its kept source or its page images, and
 * program source becomes coloured runs. Most tests build their input in memory with the JDK or
 * Apache POI, write it to a byte stream and hand those bytes to the reader, so no file is needed.
 * The last tests check the readers' own HgException messages and the title taken from a file path.
 */
package com.beldarex.doc;

import static org.junit.jupiter.api.Assertions.*;

import com.hg.jpd.Jpd;
import com.hg.jpd.JpdGraphics;
import com.hg.util.HgException;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.rtf.RTFEditorKit;

import org.apache.poi.hslf.model.Slide;
import org.apache.poi.hslf.model.TextBox;
import org.apache.poi.hslf.usermodel.SlideShow;
import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFFont;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xslf.usermodel.XMLSlideShow;
import org.apache.poi.xslf.usermodel.XSLFTextBox;
import org.apache.poi.xslf.usermodel.XSLFTextRun;
import org.junit.jupiter.api.Test;

/**
 * The readers that open other formats as documents.
 */
public class ImportReadersTest {

	/**
	 * Asserts the document holds exactly one block and returns that block's first child as the
	 * table; a ClassCastException here means the reader put something other than a TableBox first.
	 */
	private static TableBox onlyTable(Document2 doc) {
		assertEquals(1, doc.blocks.size());
		return (TableBox) ((Block) doc.blocks.get(0)).children.get(0);
	}

	/**
	 * Returns the i-th child of a block as a TextRun; block is typed Object because callers pass
	 * elements straight from doc.blocks or from cell children.
	 */
	private static TextRun run(Object block, int i) {
		return (TextRun) ((Block) block).children.get(i);
	}

	@Test
	public void csvOpensAsOneTable() throws Exception {
		// The second row has a quoted comma, doubled quotes and a line break inside quotes; a
		// blank line and a one-cell last row follow it.
		Document2 doc = new CsvReader().read(new StringReader("name,note\n\"Smith, J\",\"say \"\"hi\"\"\nnow\"\n\nlast\n"));
		TableBox table = onlyTable(doc);
		// The empty line is left out; the short last row keeps an empty second cell.
		assertEquals("96,96", table.colWidths);
		assertEquals(3, table.rowHeights.split(",").length);
		assertEquals("Smith, J", table.getCell(1, 0).toString());
		// The doubled quotes collapse to one, and the newline inside the quotes stays in the cell.
		assertEquals("say \"hi\"\nnow", table.getCell(1, 1).toString());
		assertEquals("last", table.getCell(2, 0).toString());
		assertEquals("", table.getCell(2, 1).toString());
	}

	@Test
	public void rtfMadeByTheJdkKeepsParagraphsAndStyles() throws Exception {
		// Swing's styled document builds the source and RTFEditorKit writes it, so the reader is
		// tested on RTF as the JDK writes it.
		DefaultStyledDocument src = new DefaultStyledDocument();
		SimpleAttributeSet bold = new SimpleAttributeSet();
		StyleConstants.setBold(bold, true);
		StyleConstants.setFontSize(bold, 18);
		SimpleAttributeSet red = new SimpleAttributeSet();
		StyleConstants.setForeground(red, Color.RED);
		src.insertString(0, "Title\nplain ", null);
		src.setCharacterAttributes(0, 5, bold, false);
		src.insertString(src.getLength(), "red", red);
		SimpleAttributeSet center = new SimpleAttributeSet();
		StyleConstants.setAlignment(center, StyleConstants.ALIGN_CENTER);
		// Only the first paragraph is centred, because offset 0 with length 1 lies inside it.
		src.setParagraphAttributes(0, 1, center, false);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		new RTFEditorKit().write(out, src, 0, src.getLength());

		Document2 doc = RtfReader.read(new ByteArrayInputStream(out.toByteArray()));
		assertEquals(2, doc.blocks.size());
		assertEquals("center", ((Block) doc.blocks.get(0)).align);
		assertEquals("Title", run(doc.blocks.get(0), 0).text);
		assertTrue(run(doc.blocks.get(0), 0).bold);
		// The size of 18 set above comes back as 24, a factor of 4/3; the slide and SVG tests show
		// the same factor.
		assertEquals(24, run(doc.blocks.get(0), 0).fontSize);
		assertEquals("plain red", doc.blocks.get(1).toString());
		// Run 0 of the second paragraph is the unstyled "plain " and run 1 is the red text, so the
		// colour change splits that paragraph into two runs.
		assertEquals(Color.RED, run(doc.blocks.get(1), 1).color);
	}

	@Test
	public void xlsSheetsOpenAsTables() throws Exception {
		HSSFWorkbook book = new HSSFWorkbook();
		HSSFSheet sheet = book.createSheet("Data");
		HSSFFont font = book.createFont();
		font.setBoldweight(HSSFFont.BOLDWEIGHT_BOLD);
		HSSFCellStyle head = book.createCellStyle();
		head.setFont(font);
		sheet.createRow(0).createCell(0).setCellValue("Item");
		sheet.getRow(0).getCell(0).setCellStyle(head);
		sheet.getRow(0).createCell(1).setCellValue("Qty");
		sheet.createRow(1).createCell(0).setCellValue("Apple");
		sheet.getRow(1).createCell(1).setCellValue(3);
		sheet.createRow(2).createCell(0).setCellValue("Total 3");
		sheet.addMergedRegion(new CellRangeAddress(2, 2, 0, 1));
		// A second, hidden sheet lets onlyTable show that the reader skips hidden sheets.
		book.createSheet("Hidden").createRow(0).createCell(0).setCellValue("x");
		book.setSheetHidden(1, true);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		book.write(out);

		Document2 doc = new XlsReader().read(new ByteArrayInputStream(out.toByteArray()));
		TableBox table = onlyTable(doc);
		assertEquals("Data", table.name);
		// Carriage returns are stripped before comparing; the trailing comma is the empty cell
		// covered by the merge in the last row.
		assertEquals("Item,Qty\nApple,3\nTotal 3,", table.toString().replace("\r", "").trim());
		assertTrue(run(table.getCell(0, 0).children.get(0), 0).bold);
		// The merge over columns 0 to 1 of row 2 becomes a colSpan of 2 on the row's first cell.
		assertEquals(2, table.getCell(2, 0).colSpan);
		assertEquals(2, table.colWidths.split(",").length);
	}

	@Test
	public void pptSlidesOpenAsPages() throws Exception {
		SlideShow show = new SlideShow();
		Slide slide = show.createSlide();
		TextBox box = new TextBox();
		box.setText("Hello\nWorld");
		// The anchor 30,60,300,90 is read back below as 40,80,400,120, which is every value times
		// 4/3.
		box.setAnchor(new Rectangle(30, 60, 300, 90));
		slide.addShape(box);
		// A second, empty slide makes the page count 2 unless firstPage is set.
		show.createSlide();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		show.write(out);

		Document2 doc = new PptReader().read(new ByteArrayInputStream(out.toByteArray()), new HashMap());
		assertEquals(960, doc.getPageLayout().width);
		assertEquals(2, doc.blocks.size());
		// Each slide becomes a block whose first child is the page, and the text box is the page's
		// first child.
		PropertyMap page = (PropertyMap) ((Block) doc.blocks.get(0)).children.get(0);
		PropertyMap text = (PropertyMap) page.children.get(0);
		assertEquals(new Rectangle(40, 80, 400, 120), text.getBounds());
		assertEquals("Hello\nWorld", text.toString());
		HashMap first = new HashMap();
		first.put("firstPage", "true");
		// With firstPage set to "true", only the first slide is read, so there is one block.
		assertEquals(1, new PptReader().read(new ByteArrayInputStream(out.toByteArray()), first).blocks.size());
	}

	@Test
	public void pptxSlidesOpenAsPages() throws Exception {
		XMLSlideShow show = new XMLSlideShow();
		XSLFTextBox box = show.createSlide().createTextBox();
		box.setAnchor(new Rectangle(30, 60, 300, 90));
		// Two paragraphs of one run each; only the first is bold, and the reader joins them with a
		// newline.
		XSLFTextRun r = box.addNewTextParagraph().addNewTextRun();
		r.setText("Hello");
		r.setBold(true);
		box.addNewTextParagraph().addNewTextRun().setText("World");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		show.write(out);
		Document2 doc = new PptxReader().read(new ByteArrayInputStream(out.toByteArray()));
		assertEquals(960, doc.getPageLayout().width);
		PropertyMap page = (PropertyMap) ((Block) doc.blocks.get(0)).children.get(0);
		PropertyMap text = (PropertyMap) page.children.get(0);
		assertEquals(new Rectangle(40, 80, 400, 120), text.getBounds());
		assertEquals("Hello\nWorld", text.toString());
		assertTrue(run(text.children.get(0), 0).bold);
	}

	@Test
	public void svgOpensAsOneSvgElementOfItsSize() throws Exception {
		// The viewBox gives 200 by 100, and the height of 75pt also equals 100 at the 4/3 factor;
		// the SVG source itself is kept in the text attribute.
		Document2 doc = new SvgReader().read(new ByteArrayInputStream(
				"<svg xmlns='http://www.w3.org/2000/svg' viewBox='0 0 200 100' height='75pt'><rect width='10' height='10'/></svg>"
						.getBytes("UTF-8")));
		GroupShape svg = (GroupShape) ((Block) doc.blocks.get(0)).children.get(0);
		assertEquals("svg", svg.extType);
		assertEquals(200, svg.width);
		assertEquals(100, svg.height);
		assertTrue(((String) svg.getAttribute("text")).indexOf("<rect") > 0);

		// a picture inside the SVG is drawn
		java.awt.image.BufferedImage red = new java.awt.image.BufferedImage(4, 4, java.awt.image.BufferedImage.TYPE_INT_RGB);
		Graphics2D g = red.createGraphics();
		g.setColor(Color.RED);
		g.fillRect(0, 0, 4, 4);
		ByteArrayOutputStream jpg = new ByteArrayOutputStream();
		javax.imageio.ImageIO.write(red, "jpg", jpg);
		// The embedded picture is a data URI holding the 4x4 red JPEG, stretched to 20x20.
		doc = new SvgReader().read(new ByteArrayInputStream(("<svg xmlns='http://www.w3.org/2000/svg' xmlns:xlink='http://www.w3.org/1999/xlink' width='20' height='20'>"
				+ "<image width='20' height='20' xlink:href='data:image/JPG;base64," + java.util.Base64.getEncoder().encodeToString(jpg.toByteArray())
				+ "'/></svg>").getBytes("UTF-8")));
		svg = (GroupShape) ((Block) doc.blocks.get(0)).children.get(0);
		java.awt.image.BufferedImage drawn = PropertyMap.toImage(svg);
		// Counts pixels that are mostly opaque (alpha above 200) and low in green; JPEG is lossy,
		// so the test asks for more than 300 of the 400 pixels instead of an exact colour.
		int reddish = 0;
		for (int x = 0; x < 20; x++)
			for (int y = 0; y < 20; y++)
				reddish += drawn.getRGB(x, y) >>> 24 > 200 && new Color(drawn.getRGB(x, y)).getGreen() < 60 ? 1 : 0;
		assertTrue(reddish > 300, "red pixels: " + reddish);
	}

	@Test
	public void jpdPackageOpensAsItsSourceOrItsPages() throws Exception {
		Document2 src = new Document2();
		Block para = new Block(src);
		para.newRun().text = "Kept source";
		src.blocks.add(para);
		// Runs twice with the same pages: pass 0 writes only the pages, and pass 1 also stores src
		// as the package source.
		for (int withSource = 0; withSource < 2; withSource++) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			JpdGraphics pack = new JpdGraphics(out);
			Jpd jpd = pack.addJpd(200, 100);
			jpd.setTitle("Two pages");
			for (int i = 0; i < 2; i++) {
				// Each page gets a red 50x50 square at the top left, so the pixel at 10,10 must
				// read back as pure red.
				Graphics2D g = jpd.addPage();
				g.setColor(Color.RED);
				g.fillRect(0, 0, 50, 50);
				g.dispose();
			}
			if (withSource == 1)
				KeywordBuilder.saveXdoc(src, jpd.addSource());
			jpd.close();
			pack.close();
			// When a source is stored, the reader returns that saved document instead of the
			// pages.
			Document2 doc = JarReader.read(new ByteArrayInputStream(out.toByteArray()));
			if (withSource == 1) {
				assertEquals("Kept source", doc.blocks.get(0).toString());
			} else {
				assertEquals("Two pages", doc.getProperty("title"));
				assertEquals(2, doc.blocks.size());
				// Each page image is its own block; block 1 is the second page, an ImageBox with
				// the package's width of 200 and a PNG data URI as its src.
				ImageBox page = (ImageBox) ((Block) doc.blocks.get(1)).children.get(0);
				assertEquals(200, page.width);
				assertEquals(Color.RED.getRGB(), page.image.getRGB(10, 10));
				assertTrue(page.src.startsWith("data:image/png;base64,"));
			}
		}
	}

	@Test
	public void programSourceOpensColoured() {
		// schemeOf maps a file extension to a scheme name and returns null for an extension with
		// no scheme, such as txt.
		assertEquals("text/Java", SchemeParser.schemeOf("java"));
		assertNull(SchemeParser.schemeOf("txt"));
		Document2 doc = new Document2();
		// The three source lines give three blocks, one per line.
		java.util.ArrayList blocks = SchemeParser.parse(doc, "/* note\n still */ int n = 42; // end\nString s = \"if\";", "text/Java");
		assertEquals(3, blocks.size());
		Block first = (Block) blocks.get(0), second = (Block) blocks.get(1), third = (Block) blocks.get(2);
		assertEquals("/* note", first.toString());
		assertEquals(" still */ int n = 42; // end", second.toString());
		// The block comment goes on to the next line; then a keyword, a number and a line comment.
		assertEquals(run(second, 0).color, run(first, 0).color);
		assertEquals(" still */", run(second, 0).text);
		assertEquals("int", run(second, 2).text);
		assertTrue(run(second, 2).bold);
		assertEquals("42", run(second, 6).text);
		assertEquals("// end", run(second, 8).text);
		assertEquals(run(first, 0).color, run(second, 8).color);
		// A keyword in a string is part of the string.
		assertEquals("\"if\"", run(third, 4).text);
		assertFalse(run(third, 4).bold);
	}

	@Test
	public void brokenFilesGiveTheReadersOwnErrors() throws Exception {
		// XML whose root is not svg gives an HgException saying "Not an SVG"; truncated XML also
		// gives an HgException, not a parser exception.
		HgException e = assertThrows(HgException.class,
				() -> new SvgReader().read(new ByteArrayInputStream("<html><body/></html>".getBytes("UTF-8"))));
		assertTrue(e.getMessage().indexOf("Not an SVG") >= 0);
		assertThrows(HgException.class, () -> new SvgReader().read(new ByteArrayInputStream("<svg".getBytes("UTF-8"))));
		// A zip holding only a text file is a valid zip but not a JPD package.
		ByteArrayOutputStream zip = new ByteArrayOutputStream();
		ZipOutputStream z = new ZipOutputStream(zip);
		z.putNextEntry(new ZipEntry("readme.txt"));
		z.write(1);
		z.close();
		e = assertThrows(HgException.class, () -> JarReader.read(new ByteArrayInputStream(zip.toByteArray())));
		assertTrue(e.getMessage().indexOf("Not a JPD") >= 0);
	}

	@Test
	public void plainTextOpenedByAnAbsolutePathIsTitledByItsFileName() throws Exception {
		// The third argument is an absolute path, and the title becomes its file name without the
		// extension.
		Document2 doc = DocExporter.readDocumentAs(new ByteArrayInputStream("one\ntwo".getBytes("UTF-8")), "txt", "/data/notes.txt");
		assertEquals("notes", doc.getProperty("title"));
	}
}
