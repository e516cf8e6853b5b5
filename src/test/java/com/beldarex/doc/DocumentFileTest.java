/*
 * Checks that documents are read and written faithfully: through the editor window's open and
 * save, through the XML keyword builder and through the JSON codec. The fixed XDOC text covers
 * metadata, paper and margins, a parameter and styled runs, and the first test reads the saved
 * copy back field by field. The second test round-trips an element of an unknown kind through both
 * codecs, keeping unknown attributes, whitespace and colour alpha. Files go into a temp directory
 * for each test.
 */
package com.beldarex.doc;

import static org.junit.jupiter.api.Assertions.*;

import com.hg.util.HgException;
import com.hg.util.Messages;

import java.awt.Color;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.JFrame;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DocumentFileTest {
	/**
	 * Two paragraphs. The first is centred, heading 1, with a bold red 24-point run and an italic
	 * underlined run holding ${name}; the second is indented 40 with a serif run.
	 */
	private static final String XDOC = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
			+ "<xdoc>\n"
			+ "  <meta title=\"Letter\" author=\"Ann\"/>\n"
			+ "  <paper width=\"600\" height=\"400\" leftMargin=\"30\" topMargin=\"20\" rightMargin=\"30\" bottomMargin=\"20\"/>\n"
			+ "  <param key=\"name\" label=\"Name\" value=\"Bob\" options=\"a&#10;b\"/>\n"
			+ "  <para align=\"center\" heading=\"1\">\n"
			+ "    <text fontSize=\"24\" fontStyle=\"bold\" fontColor=\"#ff0000\">Dear </text>\n"
			+ "    <text fontStyle=\"italic,underline10\">${name}</text>\n"
			+ "  </para>\n"
			+ "  <para indent=\"40\"><text fontName=\"Serif\">Second line</text></para>\n"
			+ "</xdoc>\n";

	@TempDir
	Path dir;

	@Test
	void openSaveAndOpenAgainFromTheWindow() throws Exception {
		File in = write("letter.xdoc", XDOC);
		File out = dir.resolve("copy.xdoc").toFile();
		JFrame frame = new JFrame();
		try {
			// A real JFrame lets open and save be checked through the frame title, and the frame
			// is disposed in finally.
			Editor editor = new Editor(frame);
			editor.openFile(in);
			assertTrue(frame.getTitle().contains(in.getPath()));
			editor.saveFile(out);
			assertTrue(frame.getTitle().contains(out.getPath()));

			// Reads the copy the editor saved, so every check below covers the save path as well
			// as parsing.
			Document2 doc = KeywordBuilder.load(out.getPath());
			assertEquals("Letter", doc.getProperty("title"));
			assertEquals(2, doc.blocks.size());
			Block first = (Block) doc.blocks.get(0);
			assertEquals("center", first.align);
			assertEquals(1, first.headingLevel);
			assertEquals(2, first.children.size());
			TextRun dear = (TextRun) first.children.get(0);
			assertEquals("Dear ", dear.text);
			assertEquals(24, dear.fontSize);
			assertTrue(dear.bold);
			assertFalse(dear.italic);
			// #ff0000 reads as Color.RED, that is 255, 0, 0.
			assertEquals(Color.RED, dear.color);
			TextRun name = (TextRun) first.children.get(1);
			assertTrue(name.italic);
			// italic,underline10 sets italic and an underline value of 10, taken from the number
			// after underline.
			assertEquals(10, name.underline);
			assertEquals("${name}", name.text);
			Block second = (Block) doc.blocks.get(1);
			assertEquals(40, second.leftIndent);
			assertEquals("Serif", ((TextRun) second.children.get(0)).fontName);
			// A block's toString joins its run texts, so the parameter stays unexpanded.
			assertEquals("Dear ${name}", first.toString());

			assertEquals(1, doc.params.size());
			OptionItem param = (OptionItem) doc.params.get(0);
			assertEquals("name", param.key);
			assertEquals("Name", param.label);
			assertEquals("Bob", param.value);
			// &#10; in the attribute becomes a real newline in options.
			assertEquals("a\nb", param.options);
			// The file gives no type, so the parameter reads as text.
			assertEquals("text", param.type);
			assertEquals("Bob", doc.getParam("name", ""));

			PageLayout layout = doc.getPageLayout();
			assertEquals(600, layout.width);
			assertEquals(400, layout.height);
			// Content size takes off the margins: 600 − 30 − 30 = 540 wide and 400 − 20 − 20 = 360
			// high.
			assertEquals(540, layout.getContentWidth());
			assertEquals(360, layout.getContentHeight());

			// A file that is not a document is refused with an error, and the window keeps its file.
			File notXml = write("notes.xdoc", "just some text");
			// Plain text fails to parse as XML.
			assertThrows(HgException.class, () -> editor.openFile(notXml));
			File otherXml = write("page.xdoc", "<html><body/></html>");
			HgException e = assertThrows(HgException.class, () -> editor.openFile(otherXml));
			// Well-formed XML whose root is not xdoc fails with a message naming that root, html
			// here.
			assertEquals(Messages.format("doc.NotDocument", "html"), e.getMessage());
			// After both failures the title still names the saved copy, so a failed open leaves
			// the current file unchanged.
			assertTrue(frame.getTitle().contains(out.getPath()));
		} finally {
			frame.dispose();
		}
	}

	@Test
	void whatTheCodecKeeps() throws Exception {
		// chart is kept as a PropertyMap that carries its type name and its unrecognised data
		// attribute.
		Document2 doc = KeywordBuilder.parse("<xdoc type=\"page\"><chart left=\"5\" data=\"1,2\">"
				+ "<para><text>  two\nlines </text></para><rect fillColor=\"#01020304\"/></chart></xdoc>");
		assertEquals("page", doc.getType());
		PropertyMap chart = (PropertyMap) doc.shapes.get(0);
		assertEquals("chart", chart.type);
		assertEquals(5, chart.left);
		assertEquals("1,2", chart.getAttribute("data"));
		// The paragraph counts as body and the rect as a float, each in its own list.
		assertEquals(1, chart.getBody().size());
		assertEquals(1, chart.getFloats().size());
		// Parsed children point back to the element that holds them.
		assertSame(chart, ((ContentNode) chart.children.get(0)).parent);

		// Saved and read again, kinds, unknown attributes, text spacing and alpha stay.
		for (Document2 again : new Document2[] { KeywordBuilder.parse(KeywordBuilder.build(doc)),
				JsonCodec.parse(JsonCodec.toJson(doc)) }) {
			PropertyMap c = (PropertyMap) again.shapes.get(0);
			assertEquals("chart", c.type);
			assertEquals("1,2", c.getAttribute("data"));
			// Leading, inner and trailing spaces and the newline of the run survive both formats.
			assertEquals("  two\nlines ", c.toString());
			// The alpha of the eight-digit colour survives as well, read back as 4.
			assertEquals(4, ((PropertyMap) c.getFloats().get(0)).fillColor.getAlpha());
			assertEquals("page", again.getType());
		}
		// The XML or JSON of one element reads as a document holding it.
		assertEquals("chart", ((PropertyMap) KeywordBuilder.parse("<xdoc>" + KeywordBuilder.build(chart)
				+ "</xdoc>").shapes.get(0)).type);
		// JSON of a single element likewise parses to a document whose first shape is that
		// element.
		assertEquals(5, ((PropertyMap) JsonCodec.parse(JsonCodec.toJson(chart)).shapes.get(0)).left);
		// Attributes at their defaults are not written.
		assertEquals("<para><text>x</text></para>", KeywordBuilder.build(textBlock(new Document2(), "x")));
		// Unterminated JSON is reported as HgException.
		assertThrows(HgException.class, () -> JsonCodec.parse("[1, 2"));
	}

	/**
	 * A paragraph with one run holding text, every other attribute left at its default.
	 */
	private static Block textBlock(Document2 doc, String text) {
		Block block = new Block(doc);
		block.newRun().text = text;
		return block;
	}

	/**
	 * Writes the text as UTF-8 into the temp directory and returns it as a File for the editor.
	 */
	private File write(String name, String text) throws Exception {
		Path p = dir.resolve(name);
		Files.write(p, text.getBytes(StandardCharsets.UTF_8));
		return p.toFile();
	}
}
