/*
 * Tests DocExporter's output formats end to end. Each test builds the same two-page sample with
 * twoPages, exports it through export, DocExporter.writeFormat or DocExporter.exportAs, and reads
 * the result back with the com.lowagie PDF reader, ImageIO, zip streams, JpdViewer, a local
 * HttpServer or the Editor. Files go into the per-test temporary folder dir. Tests that change
 * JVM-wide system properties (the signing keystore, doc.home) put them back in finally blocks,
 * because later tests in the same JVM read the same properties.
 */
package com.beldarex.doc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.hg.jpd.JpdViewer;
import com.hg.swing.SwingTestUtil;
import com.hg.util.HexUtil;
import com.hg.util.HgException;
import com.hg.util.JsonUtil;
import com.hg.util.Messages;
import com.hg.util.SysMgr;
import com.lowagie.text.pdf.AcroFields;
import com.lowagie.text.pdf.PdfArray;
import com.lowagie.text.pdf.PdfDictionary;
import com.lowagie.text.pdf.PdfName;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

import java.awt.Color;
import java.awt.Frame;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.swing.JFrame;

import com.sun.net.httpserver.HttpServer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class DocExporterTest {

	/**
	 * JUnit creates a fresh folder for each test; export writes every file here.
	 */
	@TempDir
	File dir;

	/** Two pages: text, a link and a red image on the first, text on the second. */
	static Document2 twoPages() throws Exception {
		// The block order is relied on elsewhere: 0 first text, 1 link, 2 image holder, 3 second
		// text, so "Second page text" is block index 3.
		Document2 doc = new Document2();
		doc.properties.put("title", "Export test");
		doc.blocks.add(DocPrepTest.paragraph(doc, "First page text"));
		Block link = DocPrepTest.paragraph(doc, "Example link");
		((TextRun) link.children.get(0)).href = "http://example.com/";
		doc.blocks.add(link);
		// The 20x20 red PNG is inlined as a base64 data URL, so the export needs no image file,
		// and width and height of 80 scale it up in the layout.
		BufferedImage red = new BufferedImage(20, 20, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = red.createGraphics();
		g.setColor(Color.RED);
		g.fillRect(0, 0, 20, 20);
		g.dispose();
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(red, "png", png);
		ImageBox image = new ImageBox(doc);
		image.src = "data:image/png;base64," + HexUtil.encodeBase64(png.toByteArray());
		image.width = 80;
		image.height = 80;
		Block holder = new Block(doc);
		holder.children.add(image);
		// A flagged block ends its page, so the image stays on page 1 and the last paragraph
		// starts page 2, giving the two pages every test expects.
		holder.pageBreak = true;
		doc.blocks.add(holder);
		doc.blocks.add(DocPrepTest.paragraph(doc, "Second page text"));
		return doc;
	}

	/**
	 * Builds the target path inside dir and lets exportAs choose the output from format. It
	 * returns the File so callers can reopen what was written.
	 */
	private File export(Document2 doc, String name, String format) throws Exception {
		File file = new File(dir, name);
		DocExporter.exportAs(doc, file.getPath(), format);
		return file;
	}

	@Test
	void pdfHasTwoPagesWithTextLinkAndImage() throws Exception {
		PdfReader reader = new PdfReader(export(twoPages(), "a.pdf", "pdf").getPath());
		assertEquals(2, reader.getNumberOfPages());
		PdfTextExtractor text = new PdfTextExtractor(reader);
		assertTrue(text.getTextFromPage(1).contains("First page text"), text.getTextFromPage(1));
		assertTrue(text.getTextFromPage(1).contains("Example link"));
		assertTrue(text.getTextFromPage(2).contains("Second page text"));
		assertEquals("Export test", reader.getInfo().get("Title"));
		// the link is a URI annotation, the image an image XObject of page 1
		PdfArray annots = reader.getPageN(1).getAsArray(PdfName.ANNOTS);
		// The first annotation of page 1 is taken to be the link; its /A action dictionary carries
		// the URI string.
		PdfDictionary action = ((PdfDictionary) PdfReader.getPdfObject(annots.getPdfObject(0))).getAsDict(PdfName.A);
		assertEquals("http://example.com/", action.getAsString(PdfName.URI).toString());
		PdfDictionary xobjects = reader.getPageN(1).getAsDict(PdfName.RESOURCES).getAsDict(PdfName.XOBJECT);
		assertNotNull(xobjects);
		assertTrue(xobjects.getKeys().size() > 0);
		// the text's font is the machine's font file, embedded as a Unicode (Type0) font
		PdfDictionary fonts = reader.getPageN(1).getAsDict(PdfName.RESOURCES).getAsDict(PdfName.FONT);
		// Only the first font listed on page 1 is checked; Type0 is the PDF subtype of a composite
		// font, which is how Unicode text is embedded.
		PdfDictionary font = fonts.getAsDict((PdfName) fonts.getKeys().iterator().next());
		assertEquals(PdfName.TYPE0, font.getAsName(PdfName.SUBTYPE));
		reader.close();
	}

	@Test
	void nonInteractivePdfStillHasItsText() throws Exception {
		Document2 doc = twoPages();
		// With formMode set, the page text must still be extractable.
		doc.formMode = true;
		PdfReader reader = new PdfReader(export(doc, "f.pdf", "pdf").getPath());
		assertTrue(new PdfTextExtractor(reader).getTextFromPage(1).contains("First page text"));
		reader.close();
	}

	@Test
	void signedPdfVerifiesWithTheConfiguredKeystore() throws Exception {
		Document2 doc = twoPages();
		// no keystore configured and none shipped: signing fails
		assertThrows(HgException.class, () -> DocExporter.writeFormat(doc, new ByteArrayOutputStream(), "s.pdf", new HashMap()));
		File store = new File(dir, "test.jks");
		// keytool from the running JDK makes a JKS store holding one 2048-bit RSA key pair under
		// alias "signer". The exit code must be 0, and the tool's merged output becomes the
		// failure message.
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "signer",
				"-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=Export Test", "-validity", "2", "-storetype", "JKS",
				"-keystore", store.getPath(), "-storepass", "secret1", "-keypass", "secret1").redirectErrorStream(true).start();
		assertEquals(0, p.waitFor(), new String(p.getInputStream().readAllBytes()));
		// These properties point the signer at that store; the finally block clears them so later
		// tests again see no keystore.
		System.setProperty("pdf.cert.keyStore", store.getPath());
		System.setProperty("pdf.cert.storePass", "secret1");
		System.setProperty("pdf.cert.alise", "signer");
		try {
			// The format "s.pdf" selects the signed output. The file is expected to be encrypted,
			// to hold exactly one signature that covers the whole document and verifies, and to
			// still yield page 2's text.
			PdfReader reader = new PdfReader(export(doc, "s.pdf", "s.pdf").getPath());
			assertEquals(2, reader.getNumberOfPages());
			assertTrue(reader.isEncrypted());
			AcroFields fields = reader.getAcroFields();
			ArrayList names = fields.getSignatureNames();
			assertEquals(1, names.size());
			assertTrue(fields.signatureCoversWholeDocument((String) names.get(0)));
			assertTrue(fields.verifySignature((String) names.get(0)).verify());
			assertTrue(new PdfTextExtractor(reader).getTextFromPage(2).contains("Second page text"));
		} finally {
			System.clearProperty("pdf.cert.keyStore");
			System.clearProperty("pdf.cert.storePass");
			System.clearProperty("pdf.cert.alise");
		}
	}

	@Test
	void pngPagesInAZipWithMeta() throws Exception {
		ZipInputStream zip = new ZipInputStream(Files.newInputStream(export(twoPages(), "a.png.zip", "png.zip").toPath()));
		Map entries = new HashMap();
		List names = new ArrayList();
		// Entries are read in stream order so that their order can be asserted.
		for (ZipEntry e; (e = zip.getNextEntry()) != null;) {
			names.add(e.getName());
			entries.put(e.getName(), zip.readAllBytes());
		}
		// The order is fixed: the source first, one PNG per page numbered from 1, and meta.xml
		// last.
		assertEquals(List.of("xdoc.xdoc", "1.png", "2.png", "meta.xml"), names);
		// The expected pixel size comes from a fresh Document2, which assumes twoPages keeps the
		// default layout.
		PageLayout pl = new Document2().getPageLayout();
		for (int i = 1; i <= 2; i++) {
			BufferedImage page = ImageIO.read(new ByteArrayInputStream((byte[]) entries.get(i + ".png")));
			assertEquals(pl.getPixelWidth(), page.getWidth());
			assertEquals(pl.getPixelHeight(), page.getHeight());
		}
		String meta = new String((byte[]) entries.get("meta.xml"), "UTF-8");
		assertTrue(meta.contains("count=\"2\""), meta);
		// meta.xml records the page count and each link with its target and its 1-based page.
		assertTrue(meta.contains("text=\"http://example.com/\" page=\"1\""), meta);
		assertEquals("Second page text", DocExporter.parseDocument(new String((byte[]) entries.get("xdoc.xdoc"), "UTF-8")).blocks.get(3).toString());
	}

	@Test
	void pngWithSourceOpensAsTheSameDocument() throws Exception {
		Document2 doc = twoPages();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Map props = new HashMap();
		// "_source" "true" embeds the KeywordBuilder source in the PNG; readEmbeddedXdoc must
		// return exactly that built string.
		props.put("_source", "true");
		DocExporter.writeFormat(doc, out, "png", props);
		ImageReader reader = ImageIO.getImageReadersByFormatName("png").next();
		reader.setInput(ImageIO.createImageInputStream(new ByteArrayInputStream(out.toByteArray())));
		assertEquals(KeywordBuilder.build(doc), DocExporter.readEmbeddedXdoc(reader));
		Document2 back = DocExporter.readDocument(new ByteArrayInputStream(out.toByteArray()), "png");
		// The expected side is parsed and rebuilt once, so only what survives a KeywordBuilder
		// round trip has to match.
		assertEquals(KeywordBuilder.build(KeywordBuilder.parse(KeywordBuilder.build(doc))), KeywordBuilder.build(back));
		// without the source the picture is imported as one image
		out = new ByteArrayOutputStream();
		// Without "_source", readDocument imports the picture itself, so the first block's first
		// child is an ImageBox.
		DocExporter.writeFormat(doc, out, "png", new HashMap());
		back = DocExporter.readDocument(new ByteArrayInputStream(out.toByteArray()), "png");
		assertTrue(((Block) back.blocks.get(0)).children.get(0) instanceof ImageBox);
	}

	@Test
	void imageFormatsAndSplitPng() throws Exception {
		Document2 doc = twoPages();
		PageLayout pl = doc.getPageLayout();
		String[] formats = ImageIO.getWriterFormatNames();
		for (String fmt : new String[] { "jpg", "bmp", "gif", "png", "wbmp", "tif" }) {
			// Formats with no ImageIO writer in this runtime are skipped rather than failed.
			if (!List.of(formats).contains(fmt))
				continue;
			// wbmp takes only two colours: "_imgbit" 2
			Map props = new HashMap();
			// Every other format is written at 24 bits.
			props.put("_imgbit", fmt.equals("wbmp") ? "2" : "24");
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			DocExporter.writeFormat(doc, out, fmt, props);
			ImageReader reader = ImageIO.getImageReadersByFormatName(fmt).next();
			reader.setInput(ImageIO.createImageInputStream(new ByteArrayInputStream(out.toByteArray())));
			BufferedImage image = reader.read(0);
			assertEquals(pl.getPixelWidth(), image.getWidth(), fmt);
			// one page, since doc.maxImgPage is 1 unless set
			assertEquals(pl.getPixelHeight(), image.getHeight(), fmt);
		}
		// The "b.png" format is the split PNG of the test's name; only its width is checked,
		// against the fixed value 440.
		BufferedImage split = ImageIO.read(export(doc, "a.b.png", "b.png"));
		assertEquals(440, split.getWidth());
	}

	@Test
	void jpdPackageOpensInTheViewer() throws Exception {
		File file = export(twoPages(), "a.jpd", "jpd");
		JpdViewer viewer = new JpdViewer();
		viewer.open(file.getPath());
		assertEquals(2, viewer.getPageCount());
		// the package holds the document's source
		ZipInputStream zip = new ZipInputStream(Files.newInputStream(file.toPath()));
		String source = null;
		// The source entry is matched by a name ending in "/source", whatever folder precedes it;
		// if several match, the last one read wins.
		for (ZipEntry e; (e = zip.getNextEntry()) != null;)
			if (e.getName().endsWith("/source"))
				source = new String(zip.readAllBytes(), "UTF-8");
		assertEquals("First page text", KeywordBuilder.parse(source).blocks.get(0).toString());
	}

	/** The string literal assigned at the line starting with prefix, read as JSON. */
	private static String literal(String html, String prefix) {
		// Takes the text after prefix up to the next ";\n" and wraps it as {"v": ...}, so JsonUtil
		// unescapes the script's string literal. For example, `x = "a\"b";` with prefix "x = "
		// gives a"b. The statement must end in ";\n", which is why callers first replace "\r\n".
		int i = html.indexOf(prefix);
		assertTrue(i >= 0, prefix);
		int end = html.indexOf(";\n", i);
		return (String) JsonUtil.parse("{\"v\":" + html.substring(i + prefix.length(), end).trim() + "}").get("v");
	}

	@Test
	void viewerPagesHoldTheDocument() throws Exception {
		Document2 doc = twoPages();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// the templates lie in the program's home, the project folder
		String home = System.getProperty("doc.home");
		System.setProperty("doc.home", System.getProperty("user.dir"));
		// The settings are reread after doc.home changes; the finally block reinitialises again
		// once the old value is back.
		SysMgr.init();
		try {
			ViewerExporter.writeViewerHtml(out, doc, "", "");
			String html = out.toString("UTF-8").replace("\r\n", "\n");
			assertTrue(html.contains("xdoc.pages[0] = {"));
			assertTrue(literal(html, "xdoc.pages[0].img = ").startsWith("data:image/png;base64,"));
			// Link areas are written into the page data as JSON objects with a "text" field.
			assertTrue(html.contains("\"text\":\"http://example.com/\""), html);
			assertEquals("Second page text", KeywordBuilder.parse(literal(html, "xdoc.pages[1].xdoc = ")).blocks.get(0).toString());
			// The whole document's source is embedded too, equal to KeywordBuilder.build of the
			// document.
			assertEquals(KeywordBuilder.build(doc), literal(html, "xdoc.xdoc = "));
			// the PDF page: the PDF as a data URL, and the flags
			out = new ByteArrayOutputStream();
			Map options = new HashMap();
			// With "_view" set, the page's script must mark the PDF as neither printable nor
			// saveable.
			options.put("_view", "true");
			PdfViewerWriter.writePdf(out, doc, options, "report");
			html = out.toString("UTF-8").replace("\r\n", "\n");
			// The leading newline anchors the match at the start of a line, so a longer name
			// ending in DEFAULT_URL is not matched.
			String url = literal(html, "\nDEFAULT_URL = ");
			assertTrue(url.startsWith("data:application/pdf;base64,"));
			// The PDF in the data URL is decoded from the base64 after the first comma and must
			// still have both pages.
			assertEquals(2, new PdfReader(HexUtil.decodeBase64(url.substring(url.indexOf(',') + 1))).getNumberOfPages());
			assertTrue(html.contains("printable = false;") && html.contains("saveable = false;"));
			// The name passed as "report" gains the ".pdf" extension.
			assertEquals("report.pdf", literal(html, "\nDEFAULT_FILE_NAME = "));
		} finally {
			if (home == null)
				System.clearProperty("doc.home");
			else
				System.setProperty("doc.home", home);
			SysMgr.init();
		}
	}

	@Test
	void zipHoldsTheSource() throws Exception {
		ZipFile zip = new ZipFile(export(twoPages(), "a.zip", "zip"));
		String source = new String(zip.getInputStream(zip.getEntry("xdoc.xdoc")).readAllBytes(), "UTF-8");
		assertEquals("First page text", KeywordBuilder.parse(source).blocks.get(0).toString());
		zip.close();
	}

	@Test
	void savedJarStartsTheViewerOnItsOwn() throws Exception {
		File jar = export(twoPages(), "a.jar", "jar");
		// only the jar and the JDK, as with java -jar
		URLClassLoader alone = new URLClassLoader(new URL[] { jar.toURI().toURL() }, ClassLoader.getPlatformClassLoader());
		String main = new JarFile(jar).getManifest().getMainAttributes().getValue("Main-Class");
		// Main-Class is read from the manifest, and main is invoked reflectively with no
		// arguments.
		alone.loadClass(main).getMethod("main", String[].class).invoke(null, (Object) new String[0]);
		// main makes its window on the event thread
		SwingTestUtil.onEdt(() -> {});
		// The viewer class must come from the jar's loader: it is a different Class from the
		// test's own JpdViewer, so searching with the imported one would find nothing.
		Class viewer = alone.loadClass("com.hg.jpd.JpdViewer");
		Frame frame = Arrays.stream(Frame.getFrames()).filter(f -> f.isVisible() && SwingTestUtil.find(f, viewer) != null).findFirst().orElse(null);
		assertNotNull(frame);
		frame.dispose();
	}

	@Test
	void designerSavesInTheFormatOfTheNameAndOpensOtherFormats() throws Exception {
		JFrame frame = new JFrame();
		try {
			Editor editor = new Editor(frame);
			File xdoc = new File(dir, "a.xdoc");
			KeywordBuilder.save(twoPages(), xdoc.getPath());
			editor.openFile(xdoc);
			File pdf = new File(dir, "a.pdf");
			// The format is chosen from the file name's extension, so a .pdf name writes a PDF.
			editor.saveFile(pdf);
			assertEquals(2, new PdfReader(pdf.getPath()).getNumberOfPages());
			// the window keeps its document file
			assertTrue(frame.getTitle().contains(xdoc.getPath()));
			File txt = new File(dir, "notes.txt");
			Files.writeString(txt.toPath(), "Line one\nLine two\n");
			editor.openFile(txt);
			assertEquals("Line one", editor.getDocument().blocks.get(0).toString());
			// A text file becomes one block per line; the trailing newline adds no third block.
			assertEquals(2, editor.getDocument().blocks.size());
		} finally {
			frame.dispose();
		}
	}

	@Test
	void httpTargetPostsTheFileAndGivesTheReply() throws Exception {
		// Port 0 lets the system pick a free port, which is read back for the URL.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// A one-element array lets the handler lambda pass the request body back to the test
		// thread.
		byte[][] posted = new byte[1][];
		server.createContext("/save", ex -> {
			posted[0] = ex.getRequestBody().readAllBytes();
			byte[] reply = "OK saved".getBytes("UTF-8");
			ex.sendResponseHeaders(200, reply.length);
			ex.getResponseBody().write(reply);
			ex.close();
		});
		server.start();
		try {
			// A URL target makes exportAs post the PDF and return the server's reply body as text.
			String reply = DocExporter.exportAs(twoPages(), "http://127.0.0.1:" + server.getAddress().getPort() + "/save", "pdf");
			assertEquals("OK saved", reply);
			assertEquals(2, new PdfReader(posted[0]).getNumberOfPages());
		} finally {
			server.stop(0);
		}
	}

	@Test
	void printingWithoutThatPrinterGivesTheMessage() {
		// The expected message is the "doc.NoPrintService" text formatted with the printer name.
		HgException e = assertThrows(HgException.class, () -> DocExporter.printDocument(twoPages(), "No Such Printer"));
		assertEquals(Messages.format("doc.NoPrintService", "No Such Printer"), e.getMessage());
	}
}
