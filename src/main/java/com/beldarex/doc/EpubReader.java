/*
 * Turns an EPUB stream into one document by unpacking it to a temporary folder and reading
 * container.xml to locate the package file. The title and creator become document properties. The
 * manifest maps ids to file names, and the spine gives the chapter order. Each chapter is parsed
 * by HtmlConverter, and its blocks and shapes are copied in, with local pictures inlined. The
 * folder is deleted at the end whether reading succeeds or fails.
 */
package com.beldarex.doc;

import com.hg.util.Base64Util;
import com.hg.util.HexUtil;
import com.hg.util.HgException;
import com.hg.util.HttpUtil;
import com.hg.util.XmlUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.Reader;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Iterator;

import org.dom4j.Element;

/**
 * Opens an EPUB book: its chapters in reading order (the spine), each read by HtmlConverter and
 * starting on a new page; pictures are taken into the document as data URLs.
 */
public class EpubReader {

	public Document2 read(InputStream in) throws Exception {
		// The returned folder name is joined directly with relative paths, so it must already end
		// with a separator.
		String dir = ZipUtil.extract(in);
		try {
			File container = new File(dir + "META-INF/container.xml");
			if (!container.isFile())
				throw new HgException("Not an EPUB book: META-INF/container.xml is missing");
			Element rootfile = find(parse(container), "rootfile");
			// full-path is relative to the book's root, e.g. "OEBPS/content.opf".
			String opfPath = dir + rootfile.attributeValue("full-path");
			// A full-path containing ".." that resolves outside the unpack folder stops the
			// reading.
			if (!inside(dir, opfPath))
				throw new HgException("Not an EPUB book: the package file lies outside the book");
			// Chapter hrefs are relative to the package file's folder: for "OEBPS/content.opf" the
			// base is dir + "OEBPS/".
			String base = opfPath.substring(0, opfPath.lastIndexOf('/') + 1);
			Element opf = parse(new File(opfPath));
			Document2 doc = new Document2();
			// find compares local names, so dc:title and dc:creator match whatever their prefix.
			Element title = find(opf, "title"), creator = find(opf, "creator");
			if (title != null)
				doc.properties.put("title", title.getTextTrim());
			if (creator != null)
				doc.properties.put("author", creator.getTextTrim());
			// Maps each manifest id to its href, so spine entries can be resolved in a later pass.
			HashMap hrefs = new HashMap();
			for (Iterator it = find(opf, "manifest").elementIterator(); it.hasNext();) {
				Element item = (Element) it.next();
				hrefs.put(item.attributeValue("id"), item.attributeValue("href"));
			}
			// Spine itemrefs are visited in document order, which sets the reading order of the
			// chapters.
			for (Iterator it = find(opf, "spine").elementIterator(); it.hasNext();) {
				String href = (String) hrefs.get(((Element) it.next()).attributeValue("idref"));
				// An idref that no manifest item declares is skipped.
				if (href == null)
					continue;
				String path = base + href;
				// A chapter that resolves outside the book is skipped silently rather than failing
				// the whole read.
				if (!inside(dir, path))
					continue;
				Document2 chapter;
				try (Reader reader = HttpUtil.openReader(new FileInputStream(path))) {
					chapter = HtmlConverter.parse(reader, path);
				}
				// The page break goes on the last block already taken in, so every chapter after
				// the first starts on a new page.
				if (doc.blocks.size() > 0)
					((Block) doc.blocks.get(doc.blocks.size() - 1)).pageBreak = true;
				for (int i = 0; i < chapter.blocks.size(); i++) {
					// copyNode rebuilds each block for doc, since the block belongs to the
					// chapter's own document.
					ContentNode block = ContentNode.copyNode(doc, (ContentNode) chapter.blocks.get(i));
					// Pictures must be inlined now, because the folder they live in is deleted in
					// the finally block.
					embedImages(block);
					doc.blocks.add(block);
				}
				for (int i = 0; i < chapter.shapes.size(); i++)
					doc.shapes.add(ContentNode.copyNode(doc, (ContentNode) chapter.shapes.get(i)));
			}
			return doc;
		} finally {
			// Runs on success and failure alike, so no unpacked files are left behind.
			Base64Util.deleteDirectory(dir);
		}
	}

	private static Element parse(File file) throws Exception {
		try (InputStream in = new FileInputStream(file)) {
			return XmlUtil.createSAXReader().read(in).getRootElement();
		}
	}

	/** Whether the path, once resolved, lies within the unpack folder. */
	private static boolean inside(String dir, String path) throws Exception {
		String root = new File(dir).getCanonicalPath() + File.separator;
		return new File(path).getCanonicalPath().startsWith(root);
	}

	/** The first element of that local name, in document order; null when there is none. */
	private static Element find(Element e, String name) {
		// The search is depth-first in document order, and the element itself is checked before
		// its children.
		if (e.getName().equals(name))
			return e;
		for (Iterator it = e.elementIterator(); it.hasNext();) {
			Element found = find((Element) it.next(), name);
			if (found != null)
				return found;
		}
		return null;
	}

	/** Pictures in the unpacked book become data URLs, so the document keeps them. */
	private static void embedImages(ContentNode node) throws Exception {
		if (node instanceof ImageBox) {
			ImageBox img = (ImageBox) node;
			File file = new File(img.src);
			// Only a src naming an existing file is replaced; any other src is left as it is.
			if (file.isFile()) {
				// The media type comes from the text after the last dot: "jpg" becomes "jpeg",
				// "svg" becomes "svg+xml", and others such as "png" are used as they are.
				String ext = img.src.substring(img.src.lastIndexOf('.') + 1).toLowerCase();
				String type = ext.equals("jpg") ? "jpeg" : ext.equals("svg") ? "svg+xml" : ext;
				img.src = "data:image/" + type + ";base64," + HexUtil.encodeBase64(Files.readAllBytes(file.toPath()));
			}
		}
		// Recursion reaches pictures nested at any depth inside the block.
		for (int i = 0; i < node.children.size(); i++)
			embedImages((ContentNode) node.children.get(i));
	}
}
