/*
 * Writes a Document2 as a DOCX zip package, and reads the paragraphs and run formatting of one
 * back. write builds word/document.xml through a WordMlWriter. The writer is given the
 * relationships document first, and afterwards supplies the images and embedded packages it
 * collected; these decide the extra zip entries and the content-type defaults. read looks only at
 * word/document.xml and turns each w:p into a Block of TextRuns; tables, pictures and page setup
 * are not read back.
 */
package com.beldarex.doc;

import com.hg.swing.ImagePart;
import com.hg.util.HgException;
import com.hg.util.XmlUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.XMLWriter;

/**
 * The Word 2007 (DOCX) package of a document: the body written by WordMlWriter (paragraphs,
 * tables, pictures, then the floating elements), the page setup, the title and author, and the
 * parts the writer refers to (images, embedded packages).
 */
public class DocxFormat {
	/**
	 * These are the standard Office Open XML namespaces for the main document, for relationship
	 * references and for package relationship parts.
	 */
	private static final String W = "http://schemas.openxmlformats.org/wordprocessingml/2006/main";
	private static final String REL = "http://schemas.openxmlformats.org/officeDocument/2006/relationships";
	private static final String PKG_REL = "http://schemas.openxmlformats.org/package/2006/relationships";
	/** Twips per pixel, as WordMlWriter counts them. */
	private static final int TWIPS = 15;

	public void write(Document2 doc, OutputStream out, Map props) throws HgException {
		try {
			WordMlWriter writer = new WordMlWriter();
			// The writer gets the relationships document before any content is written, and the
			// same document is zipped as word/_rels/document.xml.rels.
			Document rels = DocumentHelper.createDocument();
			rels.addElement("Relationships", PKG_REL);
			writer.setDocument(rels);

			Document xml = DocumentHelper.createDocument();
			Element root = xml.addElement("w:document", W);
			root.addNamespace("r", REL);
			root.addNamespace("v", "urn:schemas-microsoft-com:vml");
			root.addNamespace("o", "urn:schemas-microsoft-com:office:office");
			root.addNamespace("w10", "urn:schemas-microsoft-com:office:word");
			root.addNamespace("wp", "http://schemas.openxmlformats.org/drawingml/2006/wordprocessingDrawing");
			root.addNamespace("a", "http://schemas.openxmlformats.org/drawingml/2006/main");
			root.addNamespace("pic", "http://schemas.openxmlformats.org/drawingml/2006/picture");
			Element body = root.addElement("w:body");
			// All paragraphs are written before any floating element, so shapes end up at the end
			// of the body and not at their page positions.
			for (int i = 0; i < doc.blocks.size(); i++)
				writer.writeParagraph(body, (Block) doc.blocks.get(i));
			for (int i = 0; i < doc.shapes.size(); i++) {
				PropertyMap shape = (PropertyMap) doc.shapes.get(i);
				// A table is wrapped in a throwaway Block, so that it goes through writeParagraph
				// like a table inside a paragraph. Every other shape becomes a picture in its own
				// new paragraph.
				if (shape instanceof TableBox) {
					Block holder = new Block(doc);
					holder.children.add(shape);
					writer.writeParagraph(body, holder);
				} else {
					writer.writePicture(body.addElement("w:p"), shape, null, 0, 0);
				}
			}
			// The section properties are added last, because the body-level w:sectPr must be the
			// last child of w:body.
			writeSection(body, doc.getPageLayout());

			ZipOutputStream zip = new ZipOutputStream(out);
			// The XML parts are written before the media, because the content types and
			// relationships need no data from the zip itself.
			writeXml(zip, "[Content_Types].xml", contentTypes(writer));
			writeXml(zip, "_rels/.rels", packageRels());
			writeXml(zip, "docProps/core.xml", coreProperties(doc));
			writeXml(zip, "word/document.xml", xml);
			writeXml(zip, "word/_rels/document.xml.rels", rels);
			List images = writer.getImages();
			for (int i = 0; i < images.size(); i++) {
				ImagePart part = (ImagePart) images.get(i);
				zip.putNextEntry(new ZipEntry("word/media/" + part.getFileName()));
				// Every image is encoded as PNG, which matches the single "png" content-type
				// default.
				ImageIO.write(part.image, "png", zip);
			}
			for (Iterator it = writer.getEmbeddings().entrySet().iterator(); it.hasNext();) {
				Map.Entry e = (Map.Entry) it.next();
				EmbeddedPackage pkg = (EmbeddedPackage) e.getValue();
				// Embedded packages are named by their key in the writer's map plus the package's
				// own extension; contentTypes declares each of these extensions.
				zip.putNextEntry(new ZipEntry("word/embeddings/" + e.getKey() + "." + pkg.getExtension()));
				zip.write(pkg.getData());
			}
			// finish writes the zip's central directory without closing out, so the caller keeps
			// ownership of the stream.
			zip.finish();
			out.flush();
		} catch (Exception e) {
			// Any failure, whether XML, image or I/O, is wrapped in one HgException.
			throw new HgException(e);
		}
	}

	private static void writeSection(Element body, PageLayout layout) {
		Element sect = body.addElement("w:sectPr");
		Element size = sect.addElement("w:pgSz");
		// Pixels become twips at 15 each: a 1123×794 page gives w 16845 and h 11910.
		size.addAttribute("w:w", String.valueOf(layout.width * TWIPS));
		size.addAttribute("w:h", String.valueOf(layout.height * TWIPS));
		// Only a page wider than it is high is marked landscape; a square page stays portrait.
		if (layout.width > layout.height)
			size.addAttribute("w:orient", "landscape");
		Element margins = sect.addElement("w:pgMar");
		margins.addAttribute("w:top", String.valueOf(layout.topMargin * TWIPS));
		margins.addAttribute("w:right", String.valueOf(layout.rightMargin * TWIPS));
		margins.addAttribute("w:bottom", String.valueOf(layout.bottomMargin * TWIPS));
		margins.addAttribute("w:left", String.valueOf(layout.leftMargin * TWIPS));
	}

	private static Document contentTypes(WordMlWriter writer) {
		Document xml = DocumentHelper.createDocument();
		Element types = xml.addElement("Types", "http://schemas.openxmlformats.org/package/2006/content-types");
		addDefault(types, "rels", "application/vnd.openxmlformats-package.relationships+xml");
		addDefault(types, "xml", "application/xml");
		addDefault(types, "png", "image/png");
		// The set adds one Default per extension, even when several packages share it.
		Set extensions = new HashSet();
		for (Iterator it = writer.getEmbeddings().values().iterator(); it.hasNext();) {
			String ext = ((EmbeddedPackage) it.next()).getExtension();
			if (extensions.add(ext))
				addDefault(types, ext, "application/octet-stream");
		}
		// The main document and core properties get Overrides because their ".xml" extension would
		// otherwise map to the generic application/xml default.
		Element main = types.addElement("Override");
		main.addAttribute("PartName", "/word/document.xml");
		main.addAttribute("ContentType", "application/vnd.openxmlformats-officedocument.wordprocessingml.document.main+xml");
		Element core = types.addElement("Override");
		core.addAttribute("PartName", "/docProps/core.xml");
		core.addAttribute("ContentType", "application/vnd.openxmlformats-package.core-properties+xml");
		return xml;
	}

	private static void addDefault(Element types, String ext, String type) {
		Element e = types.addElement("Default");
		e.addAttribute("Extension", ext);
		e.addAttribute("ContentType", type);
	}

	private static Document packageRels() {
		Document xml = DocumentHelper.createDocument();
		Element root = xml.addElement("Relationships", PKG_REL);
		Element main = root.addElement("Relationship");
		// These ids belong to the package-level relationships only and are separate from the ids
		// in document.xml.rels.
		main.addAttribute("Id", "rId1");
		main.addAttribute("Type", REL + "/officeDocument");
		main.addAttribute("Target", "word/document.xml");
		Element core = root.addElement("Relationship");
		core.addAttribute("Id", "rId2");
		core.addAttribute("Type", "http://schemas.openxmlformats.org/package/2006/relationships/metadata/core-properties");
		core.addAttribute("Target", "docProps/core.xml");
		return xml;
	}

	private static Document coreProperties(Document2 doc) {
		Document xml = DocumentHelper.createDocument();
		Element root = xml.addElement("cp:coreProperties", "http://schemas.openxmlformats.org/package/2006/metadata/core-properties");
		root.addNamespace("dc", "http://purl.org/dc/elements/1.1/");
		// A missing title or author gives an empty element rather than none.
		root.addElement("dc:title").setText(doc.getProperty("title"));
		root.addElement("dc:creator").setText(doc.getProperty("author"));
		return xml;
	}

	private static void writeXml(ZipOutputStream zip, String name, Document xml) throws IOException {
		zip.putNextEntry(new ZipEntry(name));
		XMLWriter writer = new XMLWriter(zip);
		writer.write(xml);
		// The writer is flushed and not closed, so the zip stays open for the next entry.
		writer.flush();
	}

	/**
	 * Opens a DOCX package: each paragraph of word/document.xml (table cells' paragraphs included,
	 * in reading order) becomes a paragraph, each run a text run with its bold, italic, underline
	 * and size.
	 */
	public Document2 read(InputStream in) throws HgException {
		Document xml = null;
		try {
			ZipInputStream zip = new ZipInputStream(in);
			// Entries are scanned in order until word/document.xml is reached; the XML is parsed
			// straight from the zip stream at that entry.
			for (ZipEntry e; (e = zip.getNextEntry()) != null;) {
				if (e.getName().equals("word/document.xml")) {
					xml = XmlUtil.createSAXReader().read(zip);
					break;
				}
			}
		} catch (Exception e) {
			throw new HgException(e);
		}
		if (xml == null)
			throw new HgException("Not a DOCX package: no word/document.xml");
		Document2 doc = new Document2();
		// Matching by local name finds every paragraph in any namespace and at any depth, table
		// cells included.
		List paras = xml.selectNodes("//*[local-name()='p']");
		for (int i = 0; i < paras.size(); i++) {
			Element p = (Element) paras.get(i);
			Block block = new Block(doc);
			Element jc = (Element) p.selectSingleNode("*[local-name()='pPr']/*[local-name()='jc']");
			if (jc != null)
				block.align = jc.attributeValue("val", "").replace("both", "justify");
			// Runs directly in the paragraph and runs inside hyperlinks are both taken; a
			// hyperlink's target is not kept.
			List runs = p.selectNodes("*[local-name()='r']|*[local-name()='hyperlink']/*[local-name()='r']");
			for (int j = 0; j < runs.size(); j++) {
				Element r = (Element) runs.get(j);
				StringBuilder text = new StringBuilder();
				// Only text, tab and break children produce characters; all other run children are
				// skipped.
				for (Iterator it = r.elementIterator(); it.hasNext();) {
					Element t = (Element) it.next();
					if (t.getName().equals("t"))
						text.append(t.getText());
					else if (t.getName().equals("tab"))
						text.append('\t');
					else if (t.getName().equals("br"))
						text.append('\n');
				}
				// A run with no text, such as one holding only a picture, adds no TextRun.
				if (text.length() == 0)
					continue;
				TextRun run = new TextRun(doc);
				run.parent = block;
				run.text = text.toString();
				Element pr = r.element("rPr");
				if (pr != null) {
					run.bold = isOn(pr.element("b"));
					run.italic = isOn(pr.element("i"));
					// Underline is on whenever a u element is present with a val other than
					// "none", and a missing val counts as on.
					run.underline = pr.element("u") != null && !"none".equals(pr.element("u").attributeValue("val")) ? 1 : 0;
					run.strike = isOn(pr.element("strike"));
					Element sz = pr.element("sz");
					if (sz != null)
						run.fontSize = Math.round(Float.parseFloat(sz.attributeValue("val", "0")) / 2 * 4 / 3);
				}
				block.children.add(run);
			}
			// Every paragraph becomes a block, even one with no text, so empty lines are kept.
			doc.blocks.add(block);
		}
		return doc;
	}

	/**
	 * A missing element is off, a present one with no val is on, and val "0", "false" or "off"
	 * turns it off: <b val="0"/> is not bold.
	 */
	private static boolean isOn(Element e) {
		if (e == null)
			return false;
		String v = e.attributeValue("val");
		return v == null || !(v.equals("0") || v.equals("false") || v.equals("off"));
	}
}
