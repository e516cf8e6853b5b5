/*
 * Exports a Document2 page by page: SVG, EMF and SWF through FreeHEP vector writers, PDF through
 * iText, and PNG pictures inside an HTML page that prints itself. Every path builds one DocPrep
 * and paints pages by index at the layout size, at least one pixel each way. Vector output goes
 * through create, which picks the writer and its properties. paint stacks the pages in one
 * picture, while a ZipOutputStream gets one entry per page. The last two methods work on SVG
 * alone: one reads it back as dom4j XML with optional resizing, the other paints one element as
 * SVG text.
 */
package com.beldarex.doc;

import com.hg.util.HexUtil;
import com.hg.util.HgException;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringReader;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.freehep.graphicsio.AbstractVectorGraphicsIO;
import org.freehep.graphicsio.emf.EMFGraphics2D;
import org.freehep.graphicsio.svg.SVGGraphics2D;
import org.freehep.graphicsio.swf.SWFGraphics2D;
import org.xml.sax.InputSource;

import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfWriter;

/**
 * Paints documents into vector formats: SVG, EMF and SWF through FreeHEP ("tswf" is SWF with a
 * transparent background), PDF through iText; a printable HTML page of the pages; and reads SVG
 * back as XML.
 */
public class PrintRenderer {
	/** Points per pixel (96 pixels an inch). */
	private static final float PT = 0.75f;

	/**
	 * Paints the pages of doc in format. Into a ZipOutputStream the first page goes into the entry
	 * open now and each further page into an entry "(n).format"; into any other stream a PDF has a
	 * page for each page, and the other formats one picture of the pages one under the other.
	 */
	public static void render(Document2 doc, String format, OutputStream out) throws HgException {
		try {
			DocPrep prep = new DocPrep(doc);
			PageLayout layout = doc.getPageLayout();
			int w = Math.max(1, layout.getWidth()), h = Math.max(1, layout.getHeight());
			// PDF is checked first, so even a zip stream gets one multi-page PDF in its open
			// entry.
			if (format.equals("pdf")) {
				renderPdf(prep, w, h, out);
			} else if (out instanceof ZipOutputStream) {
				// The caller must have opened the first entry; each later page opens its own, so
				// page 2 of svg goes to "2.svg".
				for (int i = 0; i < doc.pageCount; i++) {
					if (i > 0)
						((ZipOutputStream) out).putNextEntry(new ZipEntry((i + 1) + "." + format));
					paint(prep, format, out, w, h, i, i + 1);
				}
			} else {
				// Three pages of height 1000 give one picture 3000 high.
				paint(prep, format, out, w, h, 0, doc.pageCount);
			}
		} catch (HgException e) {
			throw e;
		} catch (Exception e) {
			throw new HgException(e);
		}
	}

	/** Pages from to to (exclusive) one under the other in one picture. */
	private static void paint(DocPrep prep, String format, OutputStream out, int w, int h, int from, int to) throws Exception {
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		// With no pages the picture is still one page high and stays blank.
		AbstractVectorGraphicsIO g = create(format, buffer, new Dimension(w, h * Math.max(1, to - from)));
		g.startExport();
		for (int i = from; i < to; i++) {
			// Each page gets a view moved down by its slot, page from at 0 and the next at h, so
			// paintPage always paints from 0,0.
			Graphics2D page = (Graphics2D) g.create(0, (i - from) * h, w, h);
			// tswf skips the white ground so the SWF keeps its transparent background.
			if (!format.equals("tswf")) {
				page.setColor(Color.WHITE);
				page.fillRect(0, 0, w, h);
			}
			prep.paintPage(page, i);
			page.dispose();
		}
		g.endExport();
		// The writers close the stream they are given, so they write into a buffer.
		out.write(buffer.toByteArray());
		out.flush();
	}

	private static AbstractVectorGraphicsIO create(String format, OutputStream out, Dimension size) throws HgException {
		Properties props = new Properties();
		AbstractVectorGraphicsIO g;
		if (format.equals("svg")) {
			g = new SVGGraphics2D(out, size);
			props.setProperty(SVGGraphics2D.TITLE, "XDOC");
			// Text stays text, so the picture can be searched and copied from.
			props.setProperty(AbstractVectorGraphicsIO.TEXT_AS_SHAPES, "false");
		} else if (format.equals("emf")) {
			g = new EMFGraphics2D(out, size);
		} else if (format.equals("swf") || format.equals("tswf")) {
			g = new SWFGraphics2D(out, size);
			props.setProperty(SWFGraphics2D.TRANSPARENT, String.valueOf(format.equals("tswf")));
		} else {
			// Any other name, "pdf" included, is refused here; render handles PDF before reaching
			// this.
			throw new HgException(com.hg.util.Messages.format("doc.OutputFormatNotSupport", format));
		}
		g.setProperties(props);
		g.setDeviceIndependent(true);
		return g;
	}

	private static void renderPdf(DocPrep prep, int w, int h, OutputStream out) throws Exception {
		// The page is in points with no margins: 800 by 600 pixels become 600 by 450 points.
		com.lowagie.text.Document pdf = new com.lowagie.text.Document(new com.lowagie.text.Rectangle(w * PT, h * PT), 0, 0, 0, 0);
		PdfWriter writer = PdfWriter.getInstance(pdf, out);
		pdf.open();
		for (int i = 0; i < prep.document.pageCount; i++) {
			// iText is on the first page after open, so only later pages need newPage.
			if (i > 0)
				pdf.newPage();
			PdfContentByte cb = writer.getDirectContent();
			// createGraphicsShapes draws text as outlines, so the PDF needs no embedded fonts.
			Graphics2D g = cb.createGraphicsShapes(w * PT, h * PT);
			// Scaling by PT lets paintPage keep working in pixels.
			g.scale(PT, PT);
			prep.paintPage(g, i);
			g.dispose();
		}
		pdf.close();
	}

	/**
	 * A web page that prints the document: its pages as pictures, a page each, and the print
	 * dialog opened on load; printName names the job (the page title).
	 */
	public static void render(Document2 doc, OutputStream output, String printName) throws HgException {
		try {
			DocPrep prep = new DocPrep(doc);
			PageLayout layout = doc.getPageLayout();
			int w = Math.max(1, layout.getWidth()), h = Math.max(1, layout.getHeight());
			// UTF-8 here matches the meta charset written below.
			PrintWriter out = new PrintWriter(new OutputStreamWriter(output, "UTF-8"));
			out.println("<!DOCTYPE html>");
			out.println("<html><head><meta charset=\"utf-8\">");
			// The title falls back to the document name when printName is null or empty, and is
			// escaped for HTML.
			out.println("<title>" + HexUtil.escapeHtml(printName != null && printName.length() > 0 ? printName : doc.getName()) + "</title>");
			// @page makes each printed sheet one page in size, and page-break-after puts each
			// picture on its own sheet.
			out.println("<style>@page{size:" + w + "px " + h + "px;margin:0}body{margin:0}img{display:block;width:" + w
					+ "px;height:" + h + "px;page-break-after:always}</style>");
			out.println("</head><body onload=\"window.print()\">");
			for (int i = 0; i < doc.pageCount; i++) {
				// Painted at twice the size and shown at w by h, for a sharper print; the RGB
				// image is whitened first because it starts black.
				BufferedImage image = new BufferedImage(w * 2, h * 2, BufferedImage.TYPE_INT_RGB);
				Graphics2D g = image.createGraphics();
				g.setColor(Color.WHITE);
				g.fillRect(0, 0, image.getWidth(), image.getHeight());
				g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
				g.scale(2, 2);
				prep.paintPage(g, i);
				g.dispose();
				ByteArrayOutputStream png = new ByteArrayOutputStream();
				ImageIO.write(image, "png", png);
				out.println("<img alt=\"" + (i + 1) + "\" src=\"data:image/png;base64," + HexUtil.encodeBase64(png.toByteArray()) + "\"/>");
			}
			out.println("</body></html>");
			// Flushed but not closed; the caller owns output.
			out.flush();
		} catch (Exception e) {
			throw new HgException(e);
		}
	}

	/**
	 * SVG text read as XML, without fetching its DTD. size (null keeps the picture's own) sets
	 * the width and height; scalable gives it a viewBox of its own size, so the drawing scales
	 * to any box it is shown in.
	 */
	public static Document render(InputStream svg, Dimension size, boolean scalable) throws HgException {
		try {
			SAXReader reader = new SAXReader();
			reader.setValidation(false);
			// Every external entity, the DTD included, resolves to empty input, so nothing is
			// fetched.
			reader.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
			Document xml = reader.read(svg);
			Element root = xml.getRootElement();
			// The viewBox is taken from the original width and height before size overwrites them,
			// so the drawing scales to the new size; a width of "210mm" gives 210.
			if (scalable && root.attributeValue("viewBox") == null && root.attributeValue("width") != null)
				root.addAttribute("viewBox", "0 0 " + number(root.attributeValue("width")) + " " + number(root.attributeValue("height")));
			if (size != null) {
				root.addAttribute("width", String.valueOf(size.width));
				root.addAttribute("height", String.valueOf(size.height));
			}
			return xml;
		} catch (Exception e) {
			throw new HgException(e);
		}
	}

	private static String number(String length) {
		// Strips everything but digits and points; a missing height gives "0".
		return length == null ? "0" : length.replaceAll("[^0-9.]", "");
	}

	/** The element painted as an SVG picture of its size. */
	public static String toSvg(PropertyMap box) throws HgException {
		try {
			// layout runs first to set the size and the laid-out content that paint draws.
			box.layout();
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			AbstractVectorGraphicsIO g = create("svg", buffer, new Dimension(Math.max(1, box.width), Math.max(1, box.height)));
			g.startExport();
			box.paint(g);
			g.endExport();
			return buffer.toString("UTF-8");
		} catch (HgException e) {
			throw e;
		} catch (Exception e) {
			throw new HgException(e);
		}
	}
}
