/*
 * Converts Document2 objects to and from many file formats, and prints them. writeFormat
 * lowercases the format string and dispatches on it. A '.zip' suffix wraps the output in a
 * ZipOutputStream, optionally with the source xdoc as the first entry. Registered FormatRegistry
 * writers and paintable formats are tried before the built-in names. Paged image and xdoc exports
 * gather hyperlink, tooltip and input hit areas per page, and inside a zip they finish with a
 * meta.xml. Reading goes the other way: parseDocumentAs sniffs the content or opens a source, and
 * readDocumentWith picks a parser by format, falling back to line-by-line plain text.
 */
package com.beldarex.doc;

import com.hg.doc.ImageLoader;
import com.hg.doc.HeadingUtil;
import com.hg.util.ClsUtil;
import com.hg.util.HgException;
import com.hg.util.SysMgr;
import com.hg.util.StringUtil;
import com.hg.util.IndexUtil;
import com.hg.util.HexUtil;
import com.hg.util.Messages;
import com.hg.util.HttpUtil;
import com.hg.util.SourceSpec;
import com.hg.util.MetaXmlWriter;
import com.hg.swing.MapArea;
import com.hg.xdoc.PaintableFormat;
import com.hg.xdoc.ReadableFormat;
import com.hg.xdoc.WriteableFormat;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.awt.print.PrinterAbortException;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringReader;
import java.lang.reflect.Constructor;
import java.net.HttpURLConnection;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageOutputStream;
import javax.print.DocFlavor;
import javax.print.DocPrintJob;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.SimpleDoc;
import javax.print.attribute.HashDocAttributeSet;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.standard.JobName;
import javax.print.attribute.standard.MediaPrintableArea;
import javax.print.attribute.standard.MediaSize;
import javax.print.attribute.standard.OrientationRequested;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.XMLWriter;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Holds only static entry points and keeps no state of its own. Several methods temporarily change
 * doc.scale, or set doc.prep, on the document passed in.
 */
public class DocExporter {

	/**
	 * Takes the text after the last dot, lowercased, and maps 'jpeg' to 'jpg'. A zip name keeps
	 * its inner extension: 'a.PDF.zip' gives 'pdf.zip', while 'a.zip' gives 'zip'. A name with no
	 * dot, or whose only dot is at index 0 (such as '.png'), yields the default 'xdoc'.
	 */
	public static String formatOfName(String name) {
		String fmt = "xdoc";
		int i = name.lastIndexOf(".");
		if (i > 0) {
			fmt = name.substring(i + 1).toLowerCase();
			if (fmt.equals("jpeg"))
				fmt = "jpg";
			if (fmt.equals("zip"))
			{
				String base = name.substring(0, i);
				int p = base.lastIndexOf(".");
				if (p > 0)
					fmt = base.substring(p + 1).toLowerCase() + ".zip";
			}
		}
		return fmt;
	}

	/**
	 * The PrintWriter is built by openWriter from the _charset property. Any exception from
	 * building or writing, checked or not, is rethrown wrapped in HgException.
	 */
	public static void writeCsv(Document2 doc, OutputStream out, Map props)
			throws HgException {
		try {
			new CsvWriter(doc, openWriter(out, props)).write();
		} catch (Exception e) {
			throw new HgException(e);
		}
	}

	public static void writeText(Document2 doc, OutputStream out, Map props)
			throws HgException {
		try {
			new TextWriter().write(doc, openWriter(out, props));
		} catch (Exception e) {
			throw new HgException(e);
		}
	}

	public static void writeHtml(Document2 doc, OutputStream out, Map props)
			throws HgException {
		try {
			new HtmlExporter2().writeDocument(doc, out);
		} catch (Exception e) {
			throw new HgException(e);
		}
	}

	public static void writePdf(Document2 doc, OutputStream out, Map props)
			throws HgException {
		writePdfMode(doc, out, false, props);
	}

	public static void writeStreamPdf(Document2 doc, OutputStream out, Map props)
			throws HgException {
		writePdfMode(doc, out, true, props);
	}

	/**
	 * When ClsUtil.hasLib reports itext, stream mode goes through PdfExporter.signPdf and normal
	 * mode through renderPdf. Otherwise both modes fall back to writeVector with format 'pdf',
	 * which checks for the fgio library.
	 */
	private static void writePdfMode(Document2 doc, OutputStream out,
			boolean stream, Map props) throws HgException {
		if (ClsUtil.hasLib("itext")) {
			if (stream)
				PdfExporter.signPdf(doc, out, props);
			else
				PdfExporter.renderPdf(doc, out, props);
		} else
			DocExporter.writeVector(doc, "pdf", out);
    }

	/**
	 * checkLib runs before either exporter. Documents whose type is exactly 'table' go to
	 * ExcelExporter; every other type goes to ExcelExporter2, whose failure is also printed before
	 * being wrapped.
	 */
	public static void writeXls(Document2 doc, OutputStream out)
			throws HgException {
		ClsUtil.checkLib("poi");
		if (doc.getType().equals("table")) {
			try {
				ExcelExporter.export(doc, out);
			} catch (Exception e) {
				throw new HgException(e);
			}
		} else {
			try {
				ExcelExporter2.writeExcel(doc, out);
			} catch (Exception e) {
				e.printStackTrace();
				throw new HgException(e);
			}
		}
	}

	public static void writePpt(Document2 doc, OutputStream out)
			throws HgException {
		ClsUtil.checkLib("poi");
		// The slide writer runs with scale 1. The caller's scale is restored in finally, so the
		// document keeps its zoom even when writing throws.
		double scale = doc.scale;
		doc.scale = 1;
		try {
			new PptWriter(doc).write(out);
		} catch (Exception e) {
			throw new HgException(e);
		} finally {
			doc.scale = scale;
		}
	}
	
	public static void writeVector(Document2 doc, String format, OutputStream out)
			throws HgException {
		ClsUtil.checkLib("fgio");
		PrintRenderer.render(doc, format, out);
    }

    /**
     * Lays the document out again with a fixed page width and automatic height, then writes it as PNG.
     */
	public static void writeSplitPng(Document2 srcDoc, OutputStream out, Map props)
			throws HgException {
		Document2 doc = new Document2();
		// Width 440, margin 16 and an autoheight body make the content flow into one page that
		// grows downward instead of breaking into fixed-height pages.
		doc.getPageLayout().width = 440;
		doc.getPageLayout().setMargin(16);
		doc.body.sizeMode = "autoheight";

		Block b, bb;
		// Each source block is rebuilt on the new document from its toMap result. Its children are
		// then added one by one, and only PropertyMaps wider than the new content width are passed
		// through ContentNode.copyNode and narrowed; all other children are added as the same
		// objects.
		for (int i = 0; i < srcDoc.blocks.size(); i++) {
			b = (Block)srcDoc.blocks.get(i);
			bb = new Block(doc, b.toMap());
			doc.blocks.add(bb);
			
			for (int j = 0; j < b.children.size(); j++) {
				if (b.children.get(j) instanceof PropertyMap) {
					PropertyMap pm = (PropertyMap)b.children.get(j);
					if (pm.width > doc.getPageLayout().getContentWidth()) {
						pm = (PropertyMap)ContentNode.copyNode(doc, pm);
						pm.width = doc.getPageLayout().getContentWidth();
						
						// A narrowed TableBox also gets layoutMode 'autoheight', so it takes its
						// height from its content at the new width.
						if (pm instanceof TableBox) {
							pm.layoutMode = "autoheight";
						}
					}
					
					bb.children.add(pm);
				} else {
					bb.children.add(b.children.get(j));
				}
			}
		}
		
		// Goes through writeImagePages with transparency off. On a non-zip stream that writes just
		// the first page of the reflowed document, which is the single tall one.
		writeImagePages(doc, "png", out, props, false);
	}

	/// <summary>
	/// 保存为Png/Bmp图像
	/// </summary>
	private static void writeRasterPages(Document2 doc, String fmt, OutputStream out, Map props, boolean trans) throws HgException {
		try {
            DocPrep prep = new DocPrep(doc);

			PageLayout layout = doc.getPageLayout();
			int tw = layout.getPixelWidth();
			int th = layout.getPixelHeight();

			int count = doc.pageCount;
			// doc.maxImgPage caps the stacked page count and defaults to 1. A value of zero or
			// less removes the cap, so every page is drawn.
			int maxPages = IndexUtil.toInt(SysMgr.getProperty("doc.maxImgPage", "1"));
			if (maxPages > 0 && count > maxPages)
				count = maxPages;

			// BufferedImage rejects non-positive sizes, so zero dimensions are raised to 1.
			if (tw == 0)
				tw = 1;
			if (th == 0)
				th = 1;
            doc.prep = prep;

            // The _imgbit property sets the bit depth, defaulting to 32 when transparent and 24
            // otherwise. colorTypeFor turns that into the BufferedImage type used for all painting
            // below.
            int kind = ImageLoader.colorTypeFor(fmt, StringUtil.getInt(props, "_imgbit", trans ? 32 : 24));
			// Pages are stacked vertically in one image; for example, three pages 1123 pixels tall
			// make an image 3369 pixels tall. Math.max keeps the height positive when there are no
			// pages.
			BufferedImage thumb = new BufferedImage(tw, th * Math.max(count, 1), kind);
			Graphics2D gr = thumb.createGraphics();
            // Only non-ARGB images get a white background, so an ARGB image keeps transparent
            // pixels where nothing is painted.
            if (kind != BufferedImage.TYPE_INT_ARGB) {
			    gr.setColor(Color.WHITE);
			    gr.fillRect(0, 0, thumb.getWidth(), thumb.getHeight());
            }

            if (kind != BufferedImage.TYPE_BYTE_BINARY)
			    ImageLoader.setFastRenderHints(gr);
			
			BasicStroke stroke = new BasicStroke(1);
			for (int i = 0; i < count; i++) {
				// From the second page on, a one-pixel light gray line marks the top edge of each
				// page's band.
				if (i > 0) {
					gr.setStroke(stroke);
					gr.setColor(Color.LIGHT_GRAY);
					gr.drawLine(0, i * th, tw - 1, i * th);
				}

				// create() gives a child graphics translated and clipped to page i's band, so
				// paintPage draws at its own origin. Disposing it leaves gr's colour and stroke
				// unchanged.
				Graphics2D g = (Graphics2D) gr.create(0, i * th, tw, th);
				prep.paintPage(g, i);
				g.dispose();
			}

            writeImage(thumb, fmt, out, doc, props);
			// Closes the caller's stream once the single image is written.
			out.close();
        } catch (Exception e) {
			throw new HgException(e);
		}
		return;
	}

    private static void writeImage(BufferedImage image, String fmt, OutputStream out, Document2 doc, Map props) throws IOException {
        // For PNG with HeadingUtil.isSource set, the document's markup from KeywordBuilder.build
        // is merged into the native PNG metadata as a tEXt entry with keyword 'xdoc', which
        // readEmbeddedXdoc reads back later. If building the markup throws, the value is stored
        // empty. Every other case goes straight to ImageIO.write.
        if (fmt.equals("png") && HeadingUtil.isSource(props)) {
            ImageWriter writer = (ImageWriter) ImageIO.getImageWritersByFormatName("png").next();
            ImageWriteParam param = writer.getDefaultWriteParam();
            IIOMetadata meta = writer.getDefaultImageMetadata(ImageTypeSpecifier.createFromBufferedImageType(image.getType()), param);

            IIOMetadataNode textEntry = new IIOMetadataNode("tEXtEntry");
            textEntry.setAttribute("keyword", "xdoc");
            try {
                textEntry.setAttribute("value", KeywordBuilder.build(doc));
            } catch (Exception ex) {
                textEntry.setAttribute("value", "");
            }

            IIOMetadataNode textNode = new IIOMetadataNode("tEXt");
            textNode.appendChild(textEntry);

            IIOMetadataNode root = new IIOMetadataNode("javax_imageio_png_1.0");
            root.appendChild(textNode);

            meta.mergeTree("javax_imageio_png_1.0", root);
            ImageOutputStream stream = ImageIO.createImageOutputStream(out);
            writer.setOutput(stream);
            writer.write(meta, new IIOImage(image, null, meta), param);

            // Closing the image output stream pushes its cached bytes out to the target stream.
            stream.close();
        } else
            ImageIO.write(image, fmt, out);
    }

	/// <summary>
	/// 保存为Png/Bmp图像
	/// </summary>
	public static void writeImages(Document2 doc, String fmt, OutputStream out, Map props) throws HgException {
		// A zip target gets one entry per page from writeImagePages. Any other stream gets a
		// single image of stacked pages from writeRasterPages. _transparent sets the default bit
		// depth on both paths.
		if (out instanceof ZipOutputStream) {
			writeImagePages(doc, fmt, out, props, StringUtil.getBoolean(props, "_transparent", false));
        } else {
			writeRasterPages(doc, fmt, out, props, StringUtil.getBoolean(props, "_transparent", false));
		}
	}

	/// <summary>
	/// 保存为多个图像
	/// </summary>
	public static void writeImagePages(Document2 doc, String fmt, OutputStream out, Map props, boolean trans) throws HgException {
		// Each page becomes its own image the size of one page. In a ZipOutputStream, every page
		// after the first opens a new entry named by its 1-based number, so index 2 goes to
		// '3.<fmt>'; on any other stream the loop stops after the first page. The caller must have
		// opened the first page's entry already, as writeFormat does with '1.<fmt>'.
		try {
            DocPrep prep = new DocPrep(doc, !(out instanceof ZipOutputStream));

			PageLayout layout = doc.getPageLayout();
			int tw = layout.getPixelWidth();
			int th = layout.getPixelHeight();

			if (tw == 0)
				tw = 1;
			if (th == 0)
				th = 1;
            doc.prep = prep;
            List hrefs = new ArrayList();
            List toolTips = new ArrayList();
            List inputs = new ArrayList();

			BufferedImage thumb;
			Graphics2D gr;
			int kind = ImageLoader.colorTypeFor(fmt, StringUtil.getInt(props, "_imgbit", trans ? 32 : 24));
			
			for (int i = 0; i < doc.pageCount; i++) {
				if (i > 0) // write image for zip stream
				{
					if (out instanceof ZipOutputStream) {
						((ZipOutputStream) out).closeEntry();
						((ZipOutputStream) out).putNextEntry(new ZipEntry(
								(i + 1) + "." + fmt));
					}
					else
						break;
				}
				
				thumb = new BufferedImage(tw, th, kind);
				gr = thumb.createGraphics();
                // As in writeRasterPages, only non-ARGB images are filled white, and
                // TYPE_BYTE_BINARY images skip the fast rendering hints.
                if (kind != BufferedImage.TYPE_INT_ARGB) {
                    gr.setColor(Color.WHITE);
                    gr.fillRect(0, 0, tw, th);
                }

                if (kind != BufferedImage.TYPE_BYTE_BINARY)
                    ImageLoader.setFastRenderHints(gr);
				prep.paintPage(gr, i);
				gr.dispose();

                // prep's href, toolTip and component lists are read right after paintPage for this
                // page. Each area is stamped with the 0-based page index and gathered across all
                // pages for meta.xml.
                MapArea hit;
                for (int j = 0; j < prep.hrefs.size(); j++) {
                    hit = (MapArea)prep.hrefs.get(j);
                    hit.page = i;
                    hrefs.add(hit);
                }

                for (int j = 0; j < prep.toolTips.size(); j++) {
                    hit = (MapArea)prep.toolTips.get(j);
                    hit.page = i;
                    toolTips.add(hit);
                }

                for (int j = 0; j < prep.components.size(); j++) {
                    hit = (MapArea)prep.components.get(j);
                    hit.page = i;
                    inputs.add(hit);
                }

                ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
                writeImage(thumb, fmt, bytesOut, doc, props);
                out.write(bytesOut.toByteArray());
            }

			// meta.xml is written only into a zip, after the last page entry. The stream, zip or
			// not, is then closed here.
			if (out instanceof ZipOutputStream)
				writeMeta((ZipOutputStream) out, doc, tw, th, hrefs, toolTips, inputs);
			out.close();
        } catch (Exception e) {
			throw new HgException(e);
		}
		return;
	}

	public static void writeJar(Document2 doc, OutputStream out, Map props)
			throws HgException {
		JpdExporter.export(doc, out, props);
    }

	public static void writeXdoc(Document2 doc, OutputStream out)
			throws HgException {
		// Goes through the paged writer, so on a plain stream only the first page's document from
		// prep.getPageDoc is written. Plain 'xdoc' in writeFormat uses KeywordBuilder.saveXdoc on
		// the whole document instead.
		writeXdocPages(doc, out, false);
	}

	/// <summary>
	/// 保存为多个xdoc
	/// </summary>
	private static void writeXdocPages(Document2 doc, OutputStream out, boolean swfFirst)
			throws HgException {
		// Uses the same paging, zip entry naming and hit-area gathering as writeImagePages, but
		// each page is saved as its own xdoc, in entries '2.xdoc', '3.xdoc' and so on.
		try {
            DocPrep prep = new DocPrep(doc);

			PageLayout layout = doc.getPageLayout();
			int tw = layout.getPixelWidth();
			int th = layout.getPixelHeight();

			if (tw == 0)
				tw = 1;
			if (th == 0)
				th = 1;
            doc.prep = prep;
            List hrefs = new ArrayList();
            List toolTips = new ArrayList();
            List inputs = new ArrayList();

            BufferedImage thumb;
			Graphics2D gr;
			
			for (int i = 0; i < doc.pageCount; i++) {
				if (i > 0) // write image for zip stream
				{
					if (out instanceof ZipOutputStream) {
						((ZipOutputStream) out).closeEntry();
						((ZipOutputStream) out).putNextEntry(new ZipEntry(
								(i + 1) + ".xdoc"));
					} else
						break;
				}

                // Pages are painted onto a 1x1 image only to collect their hit areas, and the
                // pixels are discarded. The xdoc written for each page comes from prep.getPageDoc.
                thumb = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB);
				gr = thumb.createGraphics();
				prep.paintPage(gr, i);
				gr.dispose();

                MapArea hit;
                for (int j = 0; j < prep.hrefs.size(); j++) {
                    hit = (MapArea)prep.hrefs.get(j);
                    hit.page = i;
                    hrefs.add(hit);
                }

                for (int j = 0; j < prep.toolTips.size(); j++) {
                    hit = (MapArea)prep.toolTips.get(j);
                    hit.page = i;
                    toolTips.add(hit);
                }

                for (int j = 0; j < prep.components.size(); j++) {
                    hit = (MapArea)prep.components.get(j);
                    hit.page = i;
                    inputs.add(hit);
                }

                ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
                // With swfFirst, page 0 is written as SWF vector output. This matches the '1.swf'
                // entry that writeFormat opens for the 'xswf' sub-format; later pages stay xdoc.
                if (swfFirst && i == 0)
                    writeVector(prep.getPageDoc(i), "swf", bytesOut);
                else
                    KeywordBuilder.saveXdoc(prep.getPageDoc(i), bytesOut);

                out.write(bytesOut.toByteArray());
            }

			if (out instanceof ZipOutputStream)
				writeMeta((ZipOutputStream) out, doc, tw, th, hrefs, toolTips,
						inputs);

			out.close();
        } catch (Exception e) {
			throw new HgException(e);
		}
		return;
	}

	public static void writeMeta(ZipOutputStream out, Document2 doc,
			int pageWidth, int pageHeight, List hrefs, List toolTips,
			List inputs) throws IOException {
		// Closes whatever entry is open, normally the last page, before starting meta.xml.
		out.closeEntry();
		out.putNextEntry(new ZipEntry("meta.xml"));
		Document meta = DocumentHelper.createDocument();
		Element root = meta.addElement("meta");
		root.addAttribute("version", "12.0.3");
		// Page width and height are the pixel sizes passed in, already raised to at least 1 by the
		// callers, and count is the document's full page count.
		Element pageCfg = root.addElement("page");
		pageCfg.addAttribute("width", String.valueOf(pageWidth));
		pageCfg.addAttribute("height", String.valueOf(pageHeight));
		pageCfg.addAttribute("count", String.valueOf(doc.pageCount));

		Element item;
		// Each document property becomes an element named by its key, holding its text as CDATA.
		// The 'thumb' key instead holds a PNG data URL of doc.getThumbnail(), and stays empty when
		// there is no thumbnail.
		for (String key : (Set<String>) doc.properties.keySet()) {
			item = root.addElement(key);
			if (key.equals("thumb"))
			{
				BufferedImage img = doc.getThumbnail();
				if (img != null)
					item.addCDATA(ImageLoader.toPngDataUrl(img));
			}
			else
				item.addCDATA(doc.getProperty(key));
		}

        // The outline is added only when it has entries; addNodes nests child nodes recursively.
        if (doc.outline.size() > 0)
			addNodes(root.addElement("outline"), doc.outline);

        Element pe;
        Rectangle bounds;
        MapArea hit;
        if (hrefs.size() > 0) {
            pe = root.addElement("hrefs");
            for (int i = 0; i < hrefs.size(); i++) {
				hit = (MapArea) hrefs.get(i);
                item = pe.addElement("href");
                item.addAttribute("text", hit.text);
                // Areas carry a 0-based page index, so it is written 1-based here. The bounds are
                // the integer rectangle enclosing the area's shape.
                item.addAttribute("page", String.valueOf(hit.page + 1));

                bounds = hit.shape.getBounds();
				item.addAttribute("x", String.valueOf(bounds.x));
				item.addAttribute("y", String.valueOf(bounds.y));
				item.addAttribute("width", String.valueOf(bounds.width));
				item.addAttribute("height", String.valueOf(bounds.height));
            }
        }

        if (toolTips.size() > 0) {
            pe = root.addElement("toolTips");
            for (int i = 0; i < toolTips.size(); i++) {
                hit = (MapArea)toolTips.get(i);
                item = pe.addElement("toolTip");
                item.addAttribute("text", hit.text);
                item.addAttribute("page", String.valueOf(hit.page + 1));

                bounds = hit.shape.getBounds();
                item.addAttribute("x", String.valueOf(bounds.x));
				item.addAttribute("y", String.valueOf(bounds.y));
				item.addAttribute("width", String.valueOf(bounds.width));
				item.addAttribute("height", String.valueOf(bounds.height));
            }
        }

		// Inputs are added only when at least one exists. addInputs expects ComponentRef elements.
		if (inputs.size() > 0)
			addInputs(root, inputs);
		
		XMLWriter writer = new MetaXmlWriter(out);
		writer.write(meta);
		writer.flush();
		writer.close();
	
		out.flush();
	}

	/**
	 * Recursive. Each ComponentRef becomes an input element with its name, 1-based page, enclosing
	 * bounds and type, followed by each of its attributes as an XML attribute. Child components go
	 * into a nested inputs element under their parent's input element.
	 */
	private static void addInputs(Element root, List inputAreas) {
        Element pe = root.addElement("inputs");
        Element ee;
        Rectangle bounds;
        ComponentRef box;
		for (int i = 0; i < inputAreas.size(); i++) {
			box = (ComponentRef) inputAreas.get(i);
            ee = pe.addElement("input");
            ee.addAttribute("name", box.text);
            ee.addAttribute("page", String.valueOf(box.page + 1));

            bounds = box.shape.getBounds();
            ee.addAttribute("x", String.valueOf(bounds.x));
			ee.addAttribute("y", String.valueOf(bounds.y));
			ee.addAttribute("width", String.valueOf(bounds.width));
			ee.addAttribute("height", String.valueOf(bounds.height));
            ee.addAttribute("type", box.type);
            if (box.attributes != null) {
    			Object value;
                for (String key : (Set<String>) box.attributes.keySet()) {
					value = box.attributes.get(key).toString();
					// Carriage returns are stripped from attribute values, so 'a\r\nb' is stored
					// as 'a\nb'.
					if (((String)value).indexOf("\r") >= 0) 
	                    value = HexUtil.replace((String)value, "\r", "");
	                ee.addAttribute(key, (String)value);
				}
            }

            if (box.children != null)
                addInputs(ee, box.children);
		}
	}

	private static PrintWriter openWriter(OutputStream out, Map props) throws IOException {
		// _charset defaults to 'utf-8'. An explicitly empty value falls back to the platform
		// default encoding, and an unknown charset name raises UnsupportedEncodingException.
		String charset = StringUtil.getString(props,
				"_charset", "utf-8");
		if (charset.length() > 0) {
			return new PrintWriter(new OutputStreamWriter(out, charset));
		}
		return new PrintWriter(new OutputStreamWriter(out));
	}

	/// <summary>
	/// Add Outline node to XmlElement
	/// </summary>
	/// <param name="parent">Parent node</param>
	/// <param name="nodes">Outline nodes</param>
	private static void addNodes(Element parent, ArrayList nodes) {
		OutlineNode node;
		Element e;
		for (int i = 0; i < nodes.size(); i++) {
			node = (OutlineNode) nodes.get(i);

			e = parent.addElement("node");
			e.addAttribute("label", node.getLabelText());
			// Outline pages are written 1-based, like hit areas, and x and y are written as they
			// are stored on the node.
			e.addAttribute("page", String.valueOf(node.page + 1));
			e.addAttribute("x", String.valueOf(node.x));
			e.addAttribute("y", String.valueOf(node.y));

			if (node.children != null)
				addNodes(e, node.children);
		}
	}

	/// <summary>
	/// Export document to target
	/// </summary>
	public static String exportToString(Document2 doc, String target)
			throws HgException {
		return exportWithMap(doc, target, new HashMap());
	}

	/// <summary>
	/// Export document to target
	/// </summary>
	public static String exportWithMap(Document2 doc, String target, Map props)
			throws HgException {
		// The format comes from the target name, so 'out.pdf.zip' is written as a zip holding PDF
		// output.
		String format = formatOfName(target);
		return exportTarget(doc, target, format, props);
	}

	/// <summary>
	/// Export document to format
	/// </summary>
	public static String exportAs(Document2 doc, String target, String format)
			throws HgException {
		return exportTarget(doc, target, format, new HashMap());
	}

	/// <summary>
	/// Export document to target
	/// </summary>
	public static String exportTarget(Document2 doc, String target,
			String format, Map props) throws HgException {
		// Returns the server's response text for http targets and null for every other target.
		String s = null;

		if (target.startsWith("http://")) // save to server side
		{
			try {
				HttpURLConnection conn = HttpUtil.openConnection(target, doc
						.getBaseUrl(), exportBytes(doc, format, props));

				s = HttpUtil.readStream(conn.getInputStream());

				conn.disconnect();
			} catch (Exception e) {
				throw new HgException(e);
			}
		} else {
			// Otherwise SourceSpec opens the target for writing. The stream is flushed and closed
			// in finally even when writing fails, and errors while closing are ignored.
			SourceSpec src = new SourceSpec(target);
			OutputStream out = src.openOutput();

			try {
				writeFormat(doc, out, format, props);
			} catch (HgException e) {
				throw e;
			} finally {
				try {
					out.flush();
					out.close();
				} catch (IOException e) {
				}
			}
		}
		return s;
	}
	
	public static void writeAs(Document2 doc, OutputStream out, String ext)
			throws HgException {
		writeFormat(doc, out, ext, new HashMap());
    }

	public static byte[] exportBytes(Document2 sourceDoc, String targetFormat,
			Map props) throws Exception {
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		// Writes into a memory buffer so the result can be returned as a byte array, for example
		// for an upload.
		DocExporter.writeFormat(sourceDoc, data, targetFormat, props);
		data.flush();
		data.close();
		return data.toByteArray();
    }

	/// <summary>
	/// Format document to stream
	/// </summary>
	public static int writeFormat(Document2 doc, OutputStream out,
			String format, Map props) throws HgException {
		// The central dispatcher, which every export path uses and which calls itself for zip
		// contents. The format is lowercased first, and 'fpd' is an alias for 'swf.zip'.
		int page = 0;
		String fmt = format.toLowerCase();
		// A ZipOutputStream is left unwrapped because the writers below call putNextEntry and
		// closeEntry on it directly. Any other stream is buffered and flushed at the end.
		if (!(out instanceof ZipOutputStream))
			out = new BufferedOutputStream(out);

		if ("fpd".equals(fmt))
			fmt = "swf.zip";
		
		// '<sub>.zip' writes a zip. Its first entry is 'xdoc.xdoc' with the full source, unless
		// the doc.withSource property is 'false'. Next comes '1.<sub>' with the converted output;
		// for example, 'png.zip' yields xdoc.xdoc, 1.png, 2.png and so on, then meta.xml.
		if (fmt.endsWith(".zip"))
		{
			String subFmt = fmt.substring(0, fmt.length() - 4);
			ZipOutputStream zos = new ZipOutputStream(out);
			if (!SysMgr.getProperty("doc.withSource").equals("false"))
			{
				try {
					zos.putNextEntry(new ZipEntry("xdoc.xdoc"));
					KeywordBuilder.saveXdoc(doc, zos);
				} catch (IOException e) {
					throw new HgException(e);
				}
			}
			
			if (subFmt.length() > 0) {
				try {
					zos.putNextEntry(new ZipEntry("1."
							+ (subFmt.equals("xswf") ? "swf"
									: subFmt)));
				} catch (IOException e) {
					throw new HgException(e);
				}
				// 'xdoc' and 'xswf' use the paged xdoc writer so that each page gets its own
				// entry. Any other sub-format recurses into writeFormat with the zip stream, which
				// is why that path skips buffering.
				if (subFmt.equals("xdoc"))
					writeXdoc(doc, zos);
				else if (subFmt.equals("xswf"))
					writeXdocPages(doc, zos, true);
				else
					writeFormat(doc, zos, subFmt, props);
			}
			
			try {
				zos.flush();
				zos.close();
			} catch (IOException e) {
				throw new HgException(e);
			}
		} else {
			// Plain 'xdoc' saves the whole document in one piece, and plain 'zip' goes to
			// KeywordBuilder.saveZip; neither is paged.
			if (fmt.equals("xdoc")) {
				KeywordBuilder.saveXdoc(doc, out);
            } else if (fmt.equals("zip")) {
            	KeywordBuilder.saveZip(doc, out);
            } else {
            	// Registry lookups come first. A registered writer receives the xdoc markup
            	// string. A paintable format is given the page pixel size and asked for one
            	// Graphics2D per page, where null skips that page. The built-in names below are
            	// reached only when neither is registered.
            	WriteableFormat fiWriter = FormatRegistry.findWriter(fmt);
            	if (fiWriter != null) {
            		try {
            			fiWriter.write(out, KeywordBuilder.build(doc));
            		} catch (Exception e) {
            			throw new HgException(e);
            		}
            	} else {
                	PaintableFormat fiPaintable = FormatRegistry.findPaintable(fmt);
                	if (fiPaintable != null) {
                		try {
            				DocPrep prep = new DocPrep(doc);
                			PageLayout layout = doc.getPageLayout();
            				fiPaintable.begin(out, layout.getPixelWidth(), layout.getPixelHeight());
            				for (int i = 0; i < doc.pageCount; i++) {
            					Graphics2D gr = fiPaintable.nextPage();
            					if (gr != null) {
                                    prep.paintPage(gr, i);
            						gr.dispose();
                                }
                            }
            				fiPaintable.end();
                		} catch (Exception e) {
                			throw new HgException(e);
                		}
                	} else if (fmt.equals("pdf"))
						writePdf(doc, out, props);
					else if (fmt.equals("s.pdf"))
						writeStreamPdf(doc, out, props);
					else if (fmt.equals("jdoc") || fmt.equals("json"))
						writeJson(doc, out);
					else if (fmt.equals("docx"))
						new DocxFormat().write(doc, out, props);
					else if (fmt.equals("html"))
						writeHtml(doc, out, props);
					else if (fmt.equals("csv"))
						writeCsv(doc, out, props);
					else if (fmt.equals("xls"))
						writeXls(doc, out);
					else if (fmt.equals("ppt"))
						writePpt(doc, out);
					else if (fmt.equals("svg") || fmt.equals("emf") || fmt.equals("pdf") ||
							 fmt.equals("swf") || fmt.equals("tswf"))
						writeVector(doc, fmt, out);
					else if (fmt.equals("jar"))
						writeJar(doc, out, props);
					else if (fmt.equals("jpd")) {
						// 'jpd' is a jar export with _withviewer forced to 'false'. This writes
						// into the caller's props map, so that map must accept put.
						props.put("_withviewer", "false");
						writeJar(doc, out, props);
					}
					else if (fmt.equals("doc") || fmt.equals("rtf") || fmt.equals("wps") || fmt.equals("dot")) {
						// doc, rtf, wps and dot all go through RtfWriter, after checkLib for
						// itext.
						ClsUtil.checkLib("itext");
						RtfWriter.write(doc, out);
					}
					else if (fmt.equals("epub")) {
			            try {
		                    new EpubExporter().export(doc, out, props);
			            } catch (Exception e) {
			                throw new HgException(e);
		                }
					} else if (fmt.equals("b.png"))
						writeSplitPng(doc, out, props);
					else if (ImageIO.getImageWritersByFormatName(fmt).hasNext())
						writeImages(doc, fmt, out, props);
					else {
						if (HeadingUtil.isTextExtension(fmt)) {
							writeText(doc, out, props);
						} else {
							throw new HgException(Messages.format("doc.OutputFormatNotSupport", fmt));
						}
					}
				}
			}

			try {
				out.flush();
			} catch (Exception e) {
				throw new HgException(e);
			}
		}
		
		return page;
	}

	private static void writeJson(Document2 doc, OutputStream out) throws HgException {
		JsonCodec.write(doc, out);
    }

	public static Document2 parseDocument(String keywordText) throws Exception {
		// No type hint is given, so the content is sniffed or its source extension is used.
		return parseDocumentAs(keywordText, "");
	}

	public static Document2 parseDocumentAs(String content, String docType) throws Exception {
		// The first characters decide the parser. '<' means HTML if the content starts with
		// '<html' (case-sensitive), if docType starts with 'htm', or if 'html' appears after
		// position 0 in the first 20 lowercased characters, as in '<!DOCTYPE html>'. Otherwise '<'
		// means xdoc markup. '{' or '[' means JSON.
		if (content.startsWith("<"))
		{
			if (content.startsWith("<html") || (docType != null && docType.startsWith("htm")) ||
					(content.length() > 20 && content.substring(0, 20).toLowerCase().indexOf("html") > 0))
				return HtmlConverter.parse(new StringReader(content));
			return KeywordBuilder.parse(content);
		} else if (content.startsWith("{") || content.startsWith("[")){
			return JsonCodec.parse(content);
		} else if (content.startsWith("text:")) {
			if (docType == null || docType.length() == 0)
				docType = "txt";
			// The text after the 5-character 'text:' prefix is encoded as UTF-8 and read through
			// the normal format dispatch. For example, 'text:hello' with no type is read as 'txt'.
			return readDocument(new ByteArrayInputStream(content.substring(5).getBytes("UTF-8")), docType);
		} else {
			SourceSpec src = new SourceSpec(content);
			InputStream in = src.openInput();
			// Without a type, the source's extension is used. The source's parameters are appended
			// after a comma, and readDocumentWith splits them off as the text encoding, except
			// when the type is '*' for detection.
			if (docType == null || docType.length() == 0)
				docType = src.getExtension();
			if (!docType.equals("*") && src.getParams().length() > 0)
				docType += "," + src.getParams();

			try {
				// The opened source stream is closed in finally, whether parsing succeeds or
				// throws.
				return readDocumentAs(in, docType, content);
            } finally {
                in.close();
			}
		}
	}

	public static Document2 readDocument(InputStream in, String fmt) throws Exception 
	{
		return readDocumentAs(in, fmt, "");
	}

	public static Document2 readDocumentAs(InputStream in, String fmt, String url) throws Exception 
	{
		return readDocumentWith(in, fmt, url, new HashMap());
	}

	public static Document2 readDocumentWith(InputStream in, String fmt, String url, Map props) throws Exception 
	{
	    Document2 doc;
	    // The buffered wrapper lets HeadingUtil.detectFormat inspect the start of the stream when
	    // fmt is '*'. Parsers then read from that same wrapper.
	    BufferedInputStream stream = new BufferedInputStream(in);
		if (fmt.equals("*")) 
		{
			fmt = HeadingUtil.detectFormat(stream);
		}
		
		String encode = null;
		// A ',<encoding>' suffix is split off, so 'csv,ISO-8859-1' reads CSV decoded as
		// ISO-8859-1. The encoding is used by the html, csv, md, scheme and plain-text readers.
		// indexOf > 0 means a leading comma does not count as a separator.
		if (fmt != null && fmt.indexOf(",") > 0) 
		{
			encode = fmt.substring(fmt.indexOf(",") + 1);
			fmt = fmt.substring(0, fmt.indexOf(","));
		}
		
		// A null, empty or 'xdoc' format parses the stream as xdoc markup in the final else
		// branch.
		if (fmt != null && fmt.length() != 0 && !fmt.equals("xdoc")) 
		{
			// Only the first zip entry is read, with its format taken from the entry name. In a
			// zip written by writeFormat with the source included, that first entry is
			// 'xdoc.xdoc', the full source document.
			if (fmt.equals("zip") || fmt.equals("fpd")) 
			{
				ZipInputStream zipIn;
				try {
			        // the (InputStream, Charset) constructor is looked up reflectively; older runtimes lack it
			        Constructor cons = ZipInputStream.class.getConstructor(new Class[] {
			        		InputStream.class, 
			        		Charset.class
			        });

			        // ISO-8859-1 maps every byte to a character, so entry names decode without
			        // errors whatever bytes they hold.
			        zipIn = (ZipInputStream) cons.newInstance(new Object[] {
			        		stream, 
			        		Charset.forName("ISO-8859-1")
			        });
				} catch (Throwable ex) {
					// Any failure in the reflective path, including a missing constructor, falls
					// back to the default constructor.
					zipIn = new ZipInputStream(stream);
				}
				
				ZipEntry ze = zipIn.getNextEntry();

				doc = readDocumentAs(zipIn, formatOfName(ze.getName()), url);

				stream.close();
				return doc; 
			} 

	        // A registered reader comes first, and its output is parsed as xdoc markup.
	        ReadableFormat fiReader = FormatRegistry.findReader(fmt);
	        if (fiReader != null)
	        {
	            doc = KeywordBuilder.parse(fiReader.read(stream));
	        }
			else if (fmt.equals("jdoc")) 
			{
				doc = JsonCodec.read(stream);
			} else if (fmt.startsWith("html")) {
                if (encode != null)
					doc = HtmlConverter.parse(new InputStreamReader(stream, encode), url);
			    else
					doc = HtmlConverter.parse(HttpUtil.openReader(stream), url);
                // Documents converted from HTML get the centred page-number box from
                // addPageNumber.
                addPageNumber(doc);
            } else if (fmt.equals("epub")) {
                doc = new EpubReader().read(stream);
            } else if (fmt.equals("doc") || fmt.equals("wps") || fmt.equals("dot")) {
                ClsUtil.checkLib("poi");
                doc = new WordDocReader().read(stream, props);
            } else if (fmt.equals("docx"))
                doc = new DocxFormat().read(stream);
			else if (fmt.equals("rtf"))
				doc = RtfReader.read(stream);
			else if (fmt.equals("jar") || fmt.equals("jpd"))
				doc = JarReader.read(stream);
			else if (fmt.equals("ppt")) {
				ClsUtil.checkLib("poi");

				PptReader reader = new PptReader();
				doc = reader.read(stream, props);
			} else if (fmt.equals("pptx")) 
			{
				doc = new PptxReader().read(stream);
			} else if (fmt.equals("xlsx")) 
			{
				doc = new XlsxImporter().read2(stream);
			} else if (fmt.equals("xls")) 
			{
				ClsUtil.checkLib("poi");
				doc = new XlsReader().read(stream);
			}
			else if (fmt.equals("pdf"))
			{
				doc = new PdfConverter().toDocument(stream, props);
			}
			else if (fmt.equals("csv"))
			{
				Reader reader = null;
				if (encode != null)
				{
					reader = new InputStreamReader(stream, encode);
				}
				else
				{
					reader = HttpUtil.openReader(stream);
				}
				
				doc = new CsvReader().read(reader);
			}

            else if (fmt.equals("md")) {
                BufferedReader reader;
                if (encode != null)
                    reader = new BufferedReader(new InputStreamReader(stream, encode));
                else
                    reader = new BufferedReader(HttpUtil.openReader(stream));

                String html = MarkdownConverter.convert(HttpUtil.readAll(reader));
                doc = HtmlConverter.parse(new StringReader(html), "");
                // If the first block converted from Markdown is a level-1 heading, its text
                // becomes the document title.
                if (doc.blocks.size() > 0 && ((Block)doc.blocks.get(0)).headingLevel == 1)
                    doc.properties.put("title", doc.blocks.get(0).toString());
                addPageNumber(doc);
            }
	        else if (fmt.equals("svg")) 
			{	
				doc = new SvgReader().read(stream);
			} 
			else if (SchemeParser.schemeOf(fmt) != null) 
			{
                // A format that SchemeParser recognises yields a 'web' document of parsed blocks.
                // Its title is the scheme name with the first five characters dropped.
                doc = new Document2();
                doc.setType("web");

                BufferedReader reader;
                if (encode != null)
                    reader = new BufferedReader(new InputStreamReader(stream, encode));
                else
                    reader = new BufferedReader(HttpUtil.openReader(stream));
                String scheme = SchemeParser.schemeOf(fmt);
				doc.blocks = SchemeParser.parse(doc, HttpUtil.readAll(reader), scheme);
                doc.properties.put("title", scheme.substring(5));

				reader.close();
                addPageNumber(doc);
            } 
		    else if (fmt.equals("png"))
		    	doc = readPng(stream);
            else if (ImageIO.getImageReadersByFormatName(fmt).hasNext()){
                BufferedImage image = ImageIO.read(stream);
                doc = readEmbeddedImage(image);
            } else {
                // Plain-text fallback: each line becomes a block with line spacing 4, creating a
                // 'web' document.
                doc = new Document2();
                doc.setType("web");

                BufferedReader reader;
                if (encode != null)
                    reader = new BufferedReader(new InputStreamReader(stream, encode));
                else
                    reader = new BufferedReader(HttpUtil.openReader(stream));

                boolean isInChapter = false;

                Block b;
                String line;
                String t;
                int i;

                char[] chapterNumbers = new char[] {
						'\u7ae0',
						'\u8282',
						'\u56de'
				};
				
				while ((line = reader.readLine()) != null) {
                    b = new Block(doc);
                    b.lineSpacing = 4;

                    // A line whose trimmed text starts with the marker character becomes a level-1
                    // heading when any of the listed characters occurs after position 0 within its
                    // first six characters. A marker line with no match keeps its text as is but
                    // gets no heading.
                    if (line.trim().startsWith("\u7b2c")) {
                        b.newRun().text = line;
                        
						t = (line.length() > 6) ? line.substring(0, 6) : line;
						for (i = 0; i < chapterNumbers.length; i++) {
							if (t.indexOf(chapterNumbers[i]) > 0) {
                                HeadingUtil.setHeadingLevel(b, 1);
								isInChapter = true;
								break;
							}
						}

                        if (b.headingLevel <= 0 && t.indexOf("\u8282") > 0)
                        {
                            HeadingUtil.setHeadingLevel(b, 2);
							isInChapter = true;
						}
                    } else if (isInChapter && line.length() > 0 &&
                            !line.startsWith(" ") && !line.startsWith("\t")){
                        b.newRun().setText("    " + line);
                    } else
                        b.newRun().setText(line);
                    doc.blocks.add(b);
                }

                // The title is the url's last path segment without '.<fmt>', so 'books/story.txt'
                // with fmt 'txt' gives 'story'. With no url, or a data: url, the first line's text
                // is used instead. Either result is cut to 40 characters.
                t = url;
                if (url.length() > 0 && !url.startsWith("data:")) {
                    if (url.indexOf("/") >= 0)
                        t = url.substring(url.lastIndexOf("/") + 1);
                    else if (url.indexOf("\\") > 0)
                        t = url.substring(url.lastIndexOf("\\") + 1);

                    if (t.endsWith("." + fmt))
                        t = t.substring(0, t.length() - fmt.length() - 1);
                } else if (doc.blocks.size() > 0)
                    t = ((Block)doc.blocks.get(0)).toString();
                if (t.length() > 40)
                    t = t.substring(0, 40);
                doc.properties.put("title", t);

                reader.close();
                addPageNumber(doc);
            }
		} else {
			doc = KeywordBuilder.parse(stream);
		}
		// Closing the buffered wrapper also closes the caller's stream.
		stream.close();
		return doc;
	}

    /**
     * Adds to the body a 240 by 24 box named 'page' with the text '$[page]/$[pages]' in a centred
     * block. The box is centred across the page width: on width 794 its left is 277. Its top sits
     * 8 below where the bottom margin begins.
     */
    private static void addPageNumber(Document2 doc) {
        PropertyMap pn = new PropertyMap(doc);
        pn.name = "page";
        pn.color = null;
        pn.setString("$[page]/$[pages]");
        pn.width = 240;
        pn.height = 24;
        pn.left = (doc.getPageLayout().width - pn.width) / 2;
        pn.top = doc.getPageLayout().height - doc.getPageLayout().getMargin() + 8;
        ((Block)pn.children.get(0)).align = "center";
        doc.body.children.add(pn);
    }
	
	/**
	 * An embedded xdoc (markup) takes priority; any other PNG is imported as a picture.
	 */
	private static Document2 readPng(InputStream stream) throws HgException
	{
        try {
            ImageReader reader = (ImageReader) ImageIO.getImageReadersByFormatName("png").next();
            // seekForwardOnly is set, which still allows reading image 0's metadata first and then
            // its pixels.
            reader.setInput(ImageIO.createImageInputStream(stream), true);

            String xdoc = readEmbeddedXdoc(reader);
            // Only a value starting with '<' counts as embedded markup. An empty value, as
            // writeImage stores when building fails, falls through to loading the picture.
            if (xdoc != null && xdoc.startsWith("<"))
                return parseDocument(xdoc);
            return readEmbeddedImage(reader.read(0));
        } catch (HgException e) {
            throw e;
        } catch (Exception e) {
			throw new HgException(e);
		}
	}

	/**
	 * Walks the native PNG metadata tree of image 0 down to the first tEXt node. Returns the value
	 * of the first tEXtEntry whose keyword is 'xdoc', or null if there is none. The outer loop
	 * stops after that first tEXt node, so later ones are not searched.
	 */
	public static String readEmbeddedXdoc(ImageReader reader) throws IOException {
		IIOMetadata meta = reader.getImageMetadata(0);
		Node root = meta.getAsTree("javax_imageio_png_1.0");
		NodeList children = root.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			Node child = children.item(i);
			if (child.getNodeName().equals("tEXt")) {
				children = child.getChildNodes();
				for (int j = 0; j < children.getLength(); j++) {
					child = children.item(j);
					if ("tEXtEntry".equals(child.getNodeName())) {
						NamedNodeMap attrs = child.getAttributes();
						for (int k = 0; k < attrs.getLength(); k++) {
							Node attr = attrs.item(k);
							if ("keyword".equals(attr.getNodeName())) {
								if ("xdoc".equals(attr.getNodeValue())) {
									for (k = 0; k < attrs.getLength(); k++) {
										attr = attrs.item(k);
										if ("value".equals(attr.getNodeName()))
											return attr.getNodeValue();
									}
									break;
								}
							}
						}
					}
				}
				break;
			}
		}
		return null;	
	}
	
	private static Document2 readEmbeddedImage(BufferedImage image) 
	{
		Document2 doc = new Document2();
		// The page is sized exactly to the image with zero margin and 'page' view. The image is
		// stored inline as a PNG data URL in a single paragraph.
		doc.properties.put("view", "page");

		doc.getPageLayout().width = image.getWidth();
		doc.getPageLayout().height = image.getHeight();
		doc.getPageLayout().setMargin(0);

		ImageBox note = new ImageBox(doc);
		note.src = ImageLoader.toPngDataUrl(image);
		note.width = image.getWidth();
		note.height = image.getHeight();

		Block paragraph = new Block(doc);
		paragraph.children.add(note);

		doc.blocks.add(paragraph);
		
		return doc;
	}
	
	public static void printDocument(Document2 doc, String printerName) throws HgException 
	{
		// Only services that accept a Printable can be chosen. An empty or null name takes the
		// system default service instead of searching that list.
		PrintRequestAttributeSet pras = new HashPrintRequestAttributeSet();
		DocFlavor.SERVICE_FORMATTED flavor = DocFlavor.SERVICE_FORMATTED.PRINTABLE;
	   	PrintService[] printService = PrintServiceLookup.lookupPrintServices(flavor, pras);
		PrintService service = null;
		
        if (printerName == null || printerName.length() == 0) // default printer
        	service = PrintServiceLookup.lookupDefaultPrintService();
        else {
    		for (int i = 0; i < printService.length; i++) {
    			if (printService[i].getName().equals(printerName)) {
    				service = printService[i];
    				break;
    			}
    		}
        }
        		
        if (service != null) {
    		pras.add(new JobName("XDOC",Locale.getDefault()));
    		PageLayout layout = doc.getPageLayout();
    		// Page pixels are turned into inches at 96 per inch, and the int casts drop fractions;
    		// for example, 816 by 1056 gives 8 by 11. findMedia then picks the closest standard
    		// media size.
    		pras.add(MediaSize.findMedia((int)(layout.getPixelWidth() / 96.0f), (int)(layout.getPixelHeight() / 96.0f), MediaSize.INCH));
    		// Landscape swaps the printable area's width and height so the area matches the
    		// rotated page.
    		if (layout.width > layout.height) {
    			pras.add(OrientationRequested.LANDSCAPE);
    			pras.add(new MediaPrintableArea(0, 0, (int) (layout.getPixelHeight() / 96.0f), 
    					(int)(layout.getPixelWidth() / 96.0f), MediaPrintableArea.INCH));
    		} else {
    			pras.add(OrientationRequested.PORTRAIT);
    		    pras.add(new MediaPrintableArea(0, 0, (int) (layout.getPixelWidth() / 96.0f), 
    		    		(int)(layout.getPixelHeight() / 96.0f), MediaPrintableArea.INCH));
            }
    		DocPrintJob job = service.createPrintJob();        	
    		
    		DocPrep prep = new DocPrep(doc);
   	   		SimpleDoc data = new SimpleDoc(prep, flavor, new HashDocAttributeSet());

   	   		// Scale is 0.75, which is 72/96, while the job runs. The caller's scale is restored in
   	   		// finally, even on failure.
   	   		double scale = doc.scale;
	   		try
   	   		{
	   			doc.scale = 0.75;
		        job.print(data, pras);
	   		}
   	   		catch (Exception e)
   	   		{
   	   			// an aborted job is not reported as an error
   	   			if (e.getCause() == null || !(e.getCause() instanceof PrinterAbortException))
   	   				throw new HgException(e);
   	   			return;
   	   		}
   	   		finally
			{
   	   			doc.scale = scale;
			}        		    
        } else { 
        	// No service with that exact name was found, so printing fails with a localized
        	// message naming the printer.
        	throw new HgException(Messages.format("doc.NoPrintService", printerName));
        }
	}

}
