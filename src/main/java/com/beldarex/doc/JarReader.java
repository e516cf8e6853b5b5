/*
 * Reads a zip stream whose entries under one fixed folder form a JPD package. All such entries are
 * first buffered in memory by name, and the "info" entry decides whether the stream is a package
 * at all. A stored "source" entry is parsed as a document file. Otherwise each page is painted to
 * an image and placed in its own paragraph of a new document.
 */
package com.beldarex.doc;

import com.hg.jpd.JpdDocument;
import com.hg.util.HexUtil;
import com.hg.util.HgException;
import com.hg.util.HttpUtil;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.imageio.ImageIO;

/**
 * Opens the first document of a JPD package (or a viewer jar holding one, as JpdExporter writes
 * it): its own source when the package keeps it, else its pages, each an image the size of the
 * page.
 */
public class JarReader {
	private static final String FOLDER = "com/hg/jpd/0/";

	public static Document2 read(InputStream in) throws Exception {
		HashMap entries = new HashMap();
		ZipInputStream zip = new ZipInputStream(in);
		ZipEntry entry;
		while ((entry = zip.getNextEntry()) != null) {
			// Names are stored relative to the folder, so the entry "com/hg/jpd/0/info" is kept as
			// "info".
			if (entry.getName().startsWith(FOLDER) && !entry.isDirectory())
				entries.put(entry.getName().substring(FOLDER.length()), new ByteArrayInputStream(HttpUtil.readAll(zip)));
		}
		// A zip without this entry under the folder, or a stream with no zip entries, fails here.
		if (!entries.containsKey("info"))
			throw new HgException("Not a JPD package");
		if (entries.containsKey("source"))
			return KeywordBuilder.parse((InputStream) entries.get("source"));
		JpdDocument jpd = new JpdDocument(entries);
		Document2 doc = new Document2();
		doc.properties.put("title", jpd.title);
		doc.properties.put("author", jpd.author);
		doc.properties.put("org", jpd.organization);
		doc.properties.put("desc", jpd.description);
		PageLayout layout = doc.getPageLayout();
		layout.width = jpd.pageWidth;
		layout.height = jpd.pageHeight;
		// The package's page size and zero margins let each page image fill exactly one page.
		layout.setMargin(0);
		for (int i = 0; i < jpd.pageCount; i++) {
			BufferedImage image = new BufferedImage(jpd.pageWidth, jpd.pageHeight, BufferedImage.TYPE_INT_RGB);
			Graphics2D g = image.createGraphics();
			g.setColor(Color.WHITE);
			g.fillRect(0, 0, image.getWidth(), image.getHeight());
			JpdDocument.applyDefaultHints(g);
			jpd.getPage(i).paint(g, false);
			g.dispose();
			ByteArrayOutputStream png = new ByteArrayOutputStream();
			ImageIO.write(image, "png", png);
			ImageBox box = new ImageBox(doc);
			box.image = image;
			// The picture is kept both decoded and as a PNG data URL in src, so it shows at once
			// and its src is still written when the document is saved.
			box.src = "data:image/png;base64," + HexUtil.encodeBase64(png.toByteArray());
			box.width = image.getWidth();
			box.height = image.getHeight();
			Block block = new Block(doc);
			// The parent link is set here because the block and box are built directly rather than
			// read from elements.
			box.parent = block;
			block.children.add(box);
			doc.blocks.add(block);
		}
		return doc;
	}
}
