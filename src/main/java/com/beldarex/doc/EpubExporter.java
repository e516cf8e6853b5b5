/*
 * Writes a Document2 as an EPUB 2 zip archive containing the uncompressed mimetype entry,
 * META-INF/container.xml pointing at OPS/fb.opf, the package file, a cover image and page, the NCX
 * table of contents, one XHTML page per chapter with its images, and an optional source XML file.
 * writeOpf splits the document's blocks into chapters and records the book id in the fields
 * chapters and bookId, and writeNcx and writeChapters then read both. So writeOpf has to run
 * before either of them. Names such as cN.html and images/imgN.png are built separately in each
 * writer and must stay in step.
 */
package com.beldarex.doc;

import com.hg.doc.ImageLoader;
import com.hg.doc.HeadingUtil;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.XMLWriter;

import com.hg.util.DateUtil;
import com.hg.util.TextFormat;

public class EpubExporter {
    public final static String OPS_DIR = "OPS";
    private static final String FB_BASE = "fb";
    private static final String COVER_IMAGE_PATH = "images/cover.png";

    /**
     * Each entry is a List of Block objects forming one chapter, in document order. writeOpf fills
     * it; writeNcx and writeChapters read it.
     */
    private List chapters = new ArrayList();
    /**
     * Holds the document's id property, set in writeOpf and reused as the NCX dtb:uid so that both
     * files name the same book.
     */
    private String bookId;

    /**
     * The caller's stream is flushed and closed at the end, so nothing can be written to it after
     * this call returns.
     */
    public void export(Document2 doc, OutputStream stream, Map map) throws Exception {
        ZipOutputStream zipStream = new ZipOutputStream(stream);
        // EPUB readers expect the mimetype entry to come first in the archive, stored (not
        // compressed), so the archive's first bytes name its type.
        byte[] mimetype = "application/epub+zip".getBytes("US-ASCII");
        // A STORED entry needs its size and CRC-32 set before putNextEntry, or ZipOutputStream
        // rejects it. Every later entry uses the default deflate method.
        ZipEntry mimetypeEntry = new ZipEntry("mimetype");
        mimetypeEntry.setMethod(ZipEntry.STORED);
        mimetypeEntry.setSize(mimetype.length);
        CRC32 crc = new CRC32();
        crc.update(mimetype);
        mimetypeEntry.setCrc(crc.getValue());
        zipStream.putNextEntry(mimetypeEntry);
        zipStream.write(mimetype);
        writeContainer(zipStream);
        writeOpf(zipStream, doc, map);
        writeCover(zipStream, doc);
        writeNcx(zipStream, doc);
        writeChapters(zipStream, doc);
        // Written only when HeadingUtil.isSource accepts the options map. writeOpf applies the
        // same test to add the matching xdoc.xml manifest item, so the two must change together.
        if (HeadingUtil.isSource(map)) {
            String contents = KeywordBuilder.build(doc);
            writeText(zipStream, OPS_DIR + "/xdoc.xml", contents);
        }
        zipStream.flush();
        zipStream.close();
        stream.flush();
        stream.close();
    }

    /**
     * Writes the rendered cover as OPS/images/cover.png, then an XHTML page, OPS/cover.html, that
     * shows it at full width with no body margin.
     */
    private void writeCover(ZipOutputStream zipStream, Document2 doc) throws Exception {
        BufferedImage image = doc.renderCover(true);
        zipStream.putNextEntry(new ZipEntry(OPS_DIR + "/" + COVER_IMAGE_PATH));
        // The cover is copied onto a white-filled RGB buffer, which has no alpha channel, so
        // transparent areas of the rendered image come out white instead of black in the PNG.
        BufferedImage buffer = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);
        Graphics g = buffer.getGraphics();
        {
            g.setColor(Color.WHITE);
            g.fillRect(0, 0, image.getWidth(), image.getHeight());
            g.drawImage(image, 0, 0, null);
        }
        ImageIO.write(buffer, "png", zipStream);
        zipStream.flush();

        Document coverXml = DocumentHelper.createDocument();
        coverXml.addDocType("html", "-//W3C//DTD XHTML 1.0 Transitional//EN", "http://www.w3.org/TR/xhtml1/DTD/xhtml1-transitional.dtd");
        Element root = coverXml.addElement("html", "http://www.w3.org/1999/xhtml");
        root.addAttribute("xml:lang", "zh-CN");
        root.addAttribute("lang", "zh-CN");
        Element head = root.addElement("head");
        head.addElement("title").setText(doc.getProperty("title"));
        Element meta = head.addElement("meta");
        meta.addAttribute("http-equiv", "Content-Type");
        meta.addAttribute("content", "text/html; charset=utf-8");
        Element body = root.addElement("body");
        body.addAttribute("style", "margin:0px");
        Element img = body.addElement("img");
        img.addAttribute("style", "width:100%");
        // The path is relative to cover.html inside OPS, so it resolves to the entry written above
        // and to the cover-image manifest item.
        img.addAttribute("src", COVER_IMAGE_PATH);
        writeXml(zipStream, OPS_DIR + "/cover.html", coverXml);
    }

    /**
     * The rootfile path must equal the entry name writeOpf writes, OPS/fb.opf, or readers cannot
     * locate the package.
     */
    private void writeContainer(ZipOutputStream stream) throws Exception {
        Document xml = DocumentHelper.createDocument();
        Element root = xml.addElement("container", "urn:oasis:names:tc:opendocument:xmlns:container");
        root.addAttribute("version", "1.0");
        Element rootData = root.addElement("rootfiles");
        Element rootFile = rootData.addElement("rootfile");
        rootFile.addAttribute("full-path", OPS_DIR + "/" + FB_BASE + ".opf");
        rootFile.addAttribute("media-type", "application/oebps-package+xml");
        writeXml(stream, "META-INF/container.xml", xml);
    }

    /**
     * Emits OPS/cN.html for each chapter N in list order, then writes every collected embedded
     * item as OPS/images/imgM.png. One background applies to all pages: a fill image wins over a
     * fill color, and a null or white fill gives no body style.
     */
    private void writeChapters(ZipOutputStream stream, Document2 doc) throws Exception {
        List images = new ArrayList();
        StringBuffer styleBuf = new StringBuffer();
        String bodyStyle = null;
        if (doc.body.fillImage.length() > 0) {
            bodyStyle = "background-image:url(images/back.png)";
            // Uses the same path as the back-image manifest item that writeOpf adds under the same
            // fillImage test.
            stream.putNextEntry(new ZipEntry(OPS_DIR + "/images/back.png"));
            BufferedImage image = ImageLoader.resolveImage(null, doc.body.fillImage);
            ImageIO.write(image, "png", stream);
            stream.flush();
        } else if (doc.body.fillColor != null && !doc.body.fillColor.equals((Color.WHITE))) {
            bodyStyle = new StringBuffer("background-color:").append(TextFormat.format(doc.body.fillColor)).toString();
        }
        for (int i = 0; i < this.chapters.size(); i++) {
            Document xml = DocumentHelper.createDocument();
            xml.addDocType("html", "-//W3C//DTD XHTML 1.0 Transitional//EN", "http://www.w3.org/TR/xhtml1/DTD/xhtml1-transitional.dtd");
            Element root = xml.addElement("html", "http://www.w3.org/1999/xhtml");
            root.addAttribute("xml:lang", "zh-CN");
            root.addAttribute("lang", "zh-CN");
            Element head = root.addElement("head");
            Element meta = head.addElement("meta");
            meta.addAttribute("http-equiv", "Content-Type");
            meta.addAttribute("content", "text/html; charset=utf-8");
            Element body = root.addElement("body");
            if (bodyStyle != null) body.addAttribute("style", bodyStyle);
            List theList = (List) this.chapters.get(i);
            for (int j = 0; j < theList.size(); j++) {
                Block block = (Block) theList.get(j);
                // The first block's text becomes the page title.
                if (j == 0) head.addElement("title").setText(block.toString());

                //标题/正文
                Element elem;
                styleBuf.setLength(0);
                // Heading levels 1 to 6 map to h1 to h6; level 0, or anything above 6, becomes a
                // paragraph.
                if (block.headingLevel > 0 && block.headingLevel < 7) {
                    elem = body.addElement(new StringBuffer("h").append(block.headingLevel).toString());
                } else {
                    elem = body.addElement("p");
                }
                // Only right and center produce a text-align rule; any other value, including
                // left, leaves the default.
                if ((block.align.length() > 0 && block.align.equals("right")) || block.align.equals("center")) {
                    styleBuf.append("text-align:").append(block.align).append(";");
                }
                if (block.leftIndent > 0) {
                    styleBuf.append("padding-left:").append(block.leftIndent).append(";");
                }
                if (block.rightIndent > 0) {
                    styleBuf.append("padding-right:").append(block.rightIndent).append(";");
                }
                if (block.background != null) {
                    styleBuf.append("background-color:").append(TextFormat.toColorString(block.background, false)).append(";");
                }
                if (styleBuf.length() > 0) {
                    elem.addAttribute("style", styleBuf.toString());
                }

                // text runs first, then the block's other items (written as images)
                ArrayList blockRuns;
                // A block with a prefix starts from getLeadingItems and has its children appended
                // after them; without a prefix only the children are used.
                if (block.prefix.length() > 0) {
                    blockRuns = block.getLeadingItems();
                } else {
                    blockRuns = new ArrayList();
                }
                blockRuns.addAll(block.children);
                for (int k = 0; k < blockRuns.size(); k++) {
                    if (blockRuns.get(k) instanceof TextRun) {
                        TextRun run = (TextRun) blockRuns.get(k);
                        appendTextRun(elem, run);
                    } else {
                        // The image index is images.size() before the add, counted across all
                        // chapters, so names are unique book-wide. For example, two items in c0
                        // and one in c1 get img0, img1 and img2, and the loop below writes them in
                        // that same order.
                        Element imgElem = elem.addElement("img");
                        imgElem.addAttribute("src", new StringBuffer("images/img").append(images.size()).append(".png").toString());
                        images.add(blockRuns.get(k));
                    }
                }
            }
            writeXml(stream, new StringBuffer(OPS_DIR).append("/c").append(i).append(".html").toString(), xml);
        }

        for (int i = 0; i < images.size(); i++) {
            stream.putNextEntry(new ZipEntry(new StringBuffer(OPS_DIR).append("/images/img").append(i).append(".png").toString()));
            // Every non-TextRun item collected above must be a PropertyMap for this cast to
            // succeed.
            BufferedImage image = PropertyMap.toImage((PropertyMap) images.get(i));
            ImageIO.write(image, "png", stream);
            stream.flush();
        }
    }

    /**
     * Adds a span carrying the run's inline CSS and text. When the run has a link, a nested a
     * element receives the style and text instead. Runs with empty text add nothing.
     */
    private void appendTextRun(Element parentElem, TextRun run) {
        if (run.text.length() == 0) return;
        Element span = parentElem.addElement("span");
        if (run.href.length() > 0) {
            span = span.addElement("a");
            // The href field holds a URL optionally followed by a newline and a target name; these
            // become the href and target attributes.
            String[] parts = run.href.split("\n");
            span.addAttribute("href", parts[0]);
            if (parts.length > 1) span.addAttribute("target", parts[1]);
        }
        StringBuffer styleBuf = new StringBuffer();
        // Only top and center are mapped, with center becoming CSS middle; bottom or any other
        // value adds nothing.
        if (run.verticalAlign != null) {
            if (run.verticalAlign.equals("top")) {
                styleBuf.append("vertical-align:top;");
            } else if (run.verticalAlign.equals("center")) {
                styleBuf.append("vertical-align:middle;");
            }
        }
        if (!run.fontName.equals(XFont.defaultFontName)) {
            styleBuf.append("font-family:").append(run.fontName).append(";");
        }
        // Font size is always written as the run size divided by 1.33 and rounded: 16 gives 12pt,
        // and 10 gives 8pt.
        styleBuf.append("font-size:").append(String.valueOf((int) Math.round(run.fontSize / 1.33))).append("pt;");
        if (run.bold) styleBuf.append("font-weight:bold;");
        if (run.italic) styleBuf.append("font-style:italic;");
        // Underline takes precedence, so a run that is both underlined and struck through gets
        // only the underline.
        if (run.underline > 0) {
            styleBuf.append("text-decoration:underline;");
        } else if (run.strike) {
            styleBuf.append("text-decoration:line-through;");
        }
        if (run.color != null) {
            styleBuf.append("color:").append(TextFormat.toColorString(run.color, false)).append(";");
        }
        if (run.background != null) {
            styleBuf.append("background-color:").append(TextFormat.toColorString(run.background, false)).append(";");
        }
        span.addAttribute("style", styleBuf.toString());

        String text = run.getText();
        // Each newline becomes a br between text pieces, so text a, newline, b gives a, br, b.
        // String.split drops trailing empty pieces, so a trailing newline adds no br.
        if (text.indexOf('\n') >= 0) {
            String[] parts = text.split("\n");
            for (int i = 0; i < parts.length; i++) {
                if (i > 0) span.addElement("br");
                span.addText(parts[i]);
            }
        } else {
            span.setText(text);
        }
    }

    /**
     * Builds OPS/fb.opf with Dublin Core metadata, a manifest of the entries the other writers
     * produce, a spine of the cover page followed by each chapter, and a guide pointing at the
     * cover. While doing so it splits doc.blocks into this.chapters and stores bookId.
     */
    private void writeOpf(ZipOutputStream stream, Document2 doc, Map map) throws Exception {
        Document xml = DocumentHelper.createDocument();
        Element root = xml.addElement("package", "http://www.idpf.org/2007/opf");
        root.addAttribute("unique-identifier", "PrimaryID");
        root.addAttribute("version", "2.0");
        Element metaData = root.addElement("metadata");
        metaData.addNamespace("dc", "http://purl.org/dc/elements/1.1/");
        metaData.addNamespace("opf", "http://www.idpf.org/2007/opf");
        metaData.addElement("dc:title").setText(doc.getProperty("title"));
        // Keywords are split on single spaces. Empty pieces from repeated spaces are skipped, and
        // each remaining piece becomes a dc:subject.
        String[] keywords = doc.getProperty("keywords").split(" ");
        for (int i = 0; i < keywords.length; i++) {
            if (keywords[i].length() > 0) metaData.addElement("dc:subject", keywords[i]);
        }
        metaData.addElement("dc:language").setText("zh-CN");
        metaData.addElement("dc:description").setText(doc.getInfo().getDescription());
        Element author = metaData.addElement("dc:creator");
        author.setText(doc.getProperty("author"));
        author.addAttribute("opf:role", "aut");
        // file-as repeats the creator text set just above.
        author.addAttribute("opf:file-as", author.getText());
        metaData.addElement("dc:type").setText(doc.getProperty("type"));
        metaData.addElement("dc:publisher").setText(doc.getInfo().getPublisher());
        metaData.addElement("dc:date").setText(DateUtil.date());
        metaData.addElement("dc:builder").setText("XDOC");
        metaData.addElement("dc:builder_version").setText("12.0.3");

        Element identifier = metaData.addElement("dc:identifier");
        identifier.addAttribute("id", "PrimaryID");
        bookId = doc.getProperty("id");
        identifier.setText(bookId);
        Element cover = metaData.addElement("meta");
        cover.addAttribute("name", "cover");
        cover.addAttribute("content", "cover-image");
        Element menu = root.addElement("manifest");
        Element tocItem = menu.addElement("item");
        tocItem.addAttribute("id", "ncx");
        tocItem.addAttribute("href", "fb.ncx");
        tocItem.addAttribute("media-type", "application/x-dtbncx+xml");
        Element item = menu.addElement("item");
        item.addAttribute("id", "cover");
        item.addAttribute("href", "cover.html");
        item.addAttribute("media-type", "application/xhtml+xml");
        if (doc.body.fillImage.length() > 0) {
            item = menu.addElement("item");
            item.addAttribute("id", "back-image");
            item.addAttribute("href", "images/back.png");
            item.addAttribute("media-type", "image/png");
        }

        // maxLevel starts unbounded and only ever decreases, tracking the smallest heading level
        // that has opened a chapter.
        int imageCount = 0, fontCount = 0, maxLevel = Integer.MAX_VALUE;
        List chapter = null;
        // a new chapter starts at the first block or at each heading of the top level seen so far
        for (int i = 0; i < doc.blocks.size(); i++) {
            Block block = (Block) doc.blocks.get(i);
            // For example, heading levels 0,2,3,2,1,2 give the chapters [0], [2,3], [2] and [1,2].
            // After the level-1 heading, a later level-2 heading no longer splits. The first block
            // opens a chapter in either branch, so chapter is never null at the add; an empty
            // block list yields no chapters.
            if (i == 0 && block.headingLevel != 1) {
                if (block.headingLevel > 0) maxLevel = block.headingLevel;
                chapter = new ArrayList();
                this.chapters.add(chapter);
            } else if (block.headingLevel > 0 && block.headingLevel <= maxLevel) {
                maxLevel = block.headingLevel;
                chapter = new ArrayList();
                this.chapters.add(chapter);
            }
            for (int j = 0; j < block.children.size(); j++) {
                // Only PropertyMap children are counted toward img manifest items. writeChapters
                // names its images with its own running index.
                if (block.children.get(j) instanceof PropertyMap) imageCount++;
            }
            chapter.add(block);
        }
        int num_chapter = this.chapters.size();
        for (int i = 0; i < num_chapter; i++) {
            item = menu.addElement("item");
            item.addAttribute("id", new StringBuffer("c").append(i).toString());
            item.addAttribute("href", new StringBuffer("c").append(i).append(".html").toString());
            item.addAttribute("media-type", "application/xhtml+xml");
        }
        item = menu.addElement("item");
        // The id cover-image matches the content of the cover meta element above.
        item.addAttribute("id", "cover-image");
        item.addAttribute("href", COVER_IMAGE_PATH);
        item.addAttribute("media-type", "image/png");
        for (int i = 0; i < imageCount; i++) {
            item = menu.addElement("item");
            item.addAttribute("id", new StringBuffer("img").append(i).toString());
            item.addAttribute("href", new StringBuffer("images/img").append(i).append(".png").toString());
            item.addAttribute("media-type", "image/png");
        }
        if (HeadingUtil.isSource(map)) {
            item = menu.addElement("item");
            item.addAttribute("id", "XDOC");
            item.addAttribute("href", "xdoc.xml");
            item.addAttribute("media-type", "text/xml");
        }
        Element spine = root.addElement("spine");
        spine.addAttribute("toc", "ncx");
        // The cover page comes first in reading order, followed by chapters c0 upward.
        item = spine.addElement("itemref");
        item.addAttribute("idref", "cover");
        item.addAttribute("linear", "yes");
        for (int i = 0; i < num_chapter; i++) {
            item = spine.addElement("itemref");
            item.addAttribute("idref", new StringBuffer("c").append(i).toString());
            item.addAttribute("linear", "yes");
        }
        item = root.addElement("guide").addElement("reference");
        item.addAttribute("href", "cover.html");
        item.addAttribute("type", "cover");
        item.addAttribute("title", doc.getProperty("title"));
        writeXml(stream, OPS_DIR + "/" + FB_BASE + ".opf", xml);
    }

    /**
     * Builds OPS/fb.ncx with one flat navPoint per chapter (depth 1, playOrder counting from 1)
     * and takes the uid from bookId, which writeOpf must have set.
     */
    private void writeNcx(ZipOutputStream stream, Document2 doc) throws Exception {
        Document xml = DocumentHelper.createDocument();
        xml.addDocType("ncx", "-//NISO//DTD ncx 2005-1//EN", "http://www.daisy.org/z3986/2005/ncx-2005-1.dtd");
        Element root = xml.addElement("ncx", "http://www.daisy.org/z3986/2005/ncx/");
        root.addAttribute("xml:lang", "zh-CN");
        root.addAttribute("version", "2005-1");
        Element head = root.addElement("head");
        Element meta = head.addElement("meta");
        meta.addAttribute("name", "dtb:uid");
        meta.addAttribute("content", this.bookId);
        meta = head.addElement("meta");
        meta.addAttribute("name", "dtb:depth");
        meta.addAttribute("content", "1");
        meta = head.addElement("meta");
        meta.addAttribute("name", "dtb:totalPageCount");
        meta.addAttribute("content", "0");
        meta = head.addElement("meta");
        meta.addAttribute("name", "dtb:maxPageNumber");
        meta.addAttribute("content", "0");
        root.addElement("docTitle").addElement("text").setText(doc.getProperty("title"));
        root.addElement("docAuthor").addElement("text").setText(doc.getProperty("author"));
        Element navMap = root.addElement("navMap");

        for (int i = 0; i < this.chapters.size(); i++) {
            Element navPoint = navMap.addElement("navPoint");
            navPoint.addAttribute("id", new StringBuffer("c").append(i).toString());
            navPoint.addAttribute("playOrder", String.valueOf(i + 1));
            String title;
            if (((List) this.chapters.get(i)).size() > 0) {
                Block block = (Block) ((List) this.chapters.get(i)).get(0);
                // A first chapter not opened by a level-1 heading is labelled with the document
                // title instead of its first block's text.
                if (i == 0 && block.headingLevel != 1) {
                    title = doc.getProperty("title");
                } else {
                    title = block.toString();
                }
            } else {
                title = "";
            }
            navPoint.addElement("navLabel").addElement("text").setText(title);
            navPoint.addElement("content").addAttribute("src", new StringBuffer("c").append(i).append(".html").toString());
        }
        writeXml(stream, OPS_DIR + "/" + FB_BASE + ".ncx", xml);
    }

    /**
     * Starting a new entry closes the previous one. The XMLWriter is only flushed, not closed, so
     * the shared zip stream stays open for the entries that follow.
     */
    private void writeXml(ZipOutputStream stream, String name, Document xml) throws Exception {
        stream.putNextEntry(new ZipEntry(name));
        XMLWriter writer = new XMLWriter(stream);
        writer.write(xml);
        writer.flush();
    }

    /**
     * Writes the string as UTF-8 bytes into a new entry.
     */
    private void writeText(ZipOutputStream stream, String name, String value) throws Exception {
        stream.putNextEntry(new ZipEntry(name));
        stream.write(value.getBytes("UTF-8"));
        stream.flush();
    }
}
