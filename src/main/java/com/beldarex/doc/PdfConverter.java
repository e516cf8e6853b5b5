package com.beldarex.doc;

import com.hg.doc.HeadingUtil;
import com.hg.util.HgException;
import com.hg.util.HgLogger;
import com.hg.util.HttpUtil;
import com.sun.pdfview.PDFFile;
import com.sun.pdfview.PDFPage;
import com.sun.pdfview.PDFRenderer;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;
import org.freehep.graphicsio.svg.SVGGraphics2D;

public class PdfConverter
{
	static{
		// These defaults apply to every SVGGraphics2D created here, so SVG output is written
		// uncompressed and carries this title.
		SVGGraphics2D.getDefaultProperties().setProperty(SVGGraphics2D.COMPRESS, "false");
		SVGGraphics2D.getDefaultProperties().setProperty(SVGGraphics2D.TITLE, "XDOC 12.0.3");
	}

	/**
	 * Missing metadata comes back as an empty string so callers can store it directly.
	 */
	private String readMetadata(PDFFile pdfFile, String key)
		throws IOException
	{
		String value = pdfFile.getStringMetadata(key);
		if(value != null)
			return value;
		else 
			return "";
	}
	
	public Document2 toDocument(InputStream stream, Map parameterMap)
	{
		Document2 doc = new Document2();
		try
		{
			boolean firstPageOnly;

			firstPageOnly = HeadingUtil.isFirstPage(parameterMap);

			ByteArrayOutputStream bao = new ByteArrayOutputStream();
			// The whole input is buffered because PDFFile reads from a ByteBuffer.
			HttpUtil.copy(stream, bao);
			PDFFile pdfFile = new PDFFile(ByteBuffer.wrap(bao.toByteArray()));
			String extract = readMetadata(pdfFile, "Keywords");
			// A Keywords value that parses as a document is returned as is; a parse failure falls
			// through to rendering the pages.
			if(extract != null && extract.length() > 0)
			{
				try
				{
					doc = DocExporter.parseDocument(extract);
					return doc;
				}
				catch (Exception e)
				{
				}
			}
			doc.properties.put("title", readMetadata(pdfFile, "Title"));
			doc.properties.put("author", readMetadata(pdfFile, "Author"));
			doc.properties.put("org", readMetadata(pdfFile, "Company"));
			doc.properties.put("desc", readMetadata(pdfFile, "Subject"));
			doc.properties.put("view", "page");
			PageLayout sp;
			int pageCount = pdfFile.getNumPages();
			PDFPage page;
			// Page size is taken from page 1 only and used for every page, e.g. a 612 by 792 page
			// gives 813 by 1053.
			page = pdfFile.getPage(1);
			sp = doc.getPageLayout();
			sp.width = (int) (page.getWidth() * 1.33);
			sp.height = (int) (page.getHeight() * 1.33);
			sp.setMargin(0);
			// Pages are numbered from 1; each becomes a block holding one SVG group shape, and
			// firstPageOnly stops after the first.
			for(int i=1; i <= pageCount; i++)
			{
				page = pdfFile.getPage(i);
				ByteArrayOutputStream bao2 = new ByteArrayOutputStream();
				SVGGraphics2D imageRenderer = new SVGGraphics2D(bao2, new Dimension(sp.width, sp.height));
				imageRenderer.setDeviceIndependent(true);
				imageRenderer.startExport();
				try{
					PDFRenderer renderer = new PDFRenderer(page, imageRenderer, new Rectangle(0, 0, sp.width, sp.height), null, Color.WHITE);
					page.waitForFinish();
					renderer.run();
				}catch(Exception e) { 
				}
				imageRenderer.dispose();
				imageRenderer.endExport();

				Block bean = new Block(doc);
				doc.blocks.add(bean);

				GroupShape groupBox = new GroupShape(doc);
				groupBox.setAttribute("type", "svg");
				groupBox.setAttribute("text", prettySvg(bao2.toByteArray()));
				groupBox.width = sp.width;
				groupBox.height = sp.height;
				groupBox.clip = null;
				bean.children.add(groupBox);
				if(firstPageOnly)
					break;
			}
		}
		catch (Exception e)
		{
			// Any other failure adds a block showing the stack trace as text.
			Block bean = new Block(doc);
			doc.blocks.add(bean);
			TextRun textBox = new TextRun(doc);
			textBox.text = HgException.getStackTraceMsg(e);
			bean.children.add(textBox);
		}
		return doc;
	}

	/**
	 * Converts a PDF to another format; a type ending in ".zip" writes every page into a zip archive.
	 */
	public static void exportPdf(byte[] inData, String type, int imageType, OutputStream out)
	{
		try
		{
			PDFFile pdfFile = new PDFFile(ByteBuffer.wrap(inData));
			if(type.endsWith(".zip"))
			{
				// The suffix is stripped to get the page format, so "png.zip" writes entries
				// 1.png, 2.png and so on.
				String actualType = type.substring(0, type.length() - 4);
				ByteArrayOutputStream contentStream = new ByteArrayOutputStream();
				ZipOutputStream zipOut = new ZipOutputStream(out);
				int pageCount = pdfFile.getNumPages();
				PDFPage page;
				for(int i = 1; i <= pageCount; i++)
				{
					// One buffer is reused, so it is reset before each page.
					contentStream.reset();
					page = pdfFile.getPage(i);
					renderPage(page, actualType, imageType, contentStream);
					zipOut.putNextEntry(new ZipEntry(i+"."+actualType));
					zipOut.write(contentStream.toByteArray());
					zipOut.flush();
				}
				zipOut.flush();
				zipOut.close();
			}else{
				// Without the zip suffix only page 1 is written.
				PDFPage page = pdfFile.getPage(1);
				renderPage(page, type, imageType, out);
			}
		}
		catch (Exception e)
		{
			// Failures are logged, not thrown, so callers see at most incomplete output.
			HgLogger.error(e);
		}
	}

	/**
	 * Render a PDF Page to an image
	 */
	private static void renderPage(
		PDFPage page, String type, int imageType, OutputStream out)
		throws Exception
	{
		// For svg, errors while rendering or writing are logged and out is still flushed and
		// closed; other types are drawn into a BufferedImage of imageType and written by ImageIO
		// with type as the format name.
		if(type.equals("svg"))
		{
			try{
				ByteArrayOutputStream bao2 = new ByteArrayOutputStream();
				SVGGraphics2D imageRenderer = new SVGGraphics2D(bao2, new Dimension((int)(page.getWidth() * 1.33), (int)(page.getHeight() * 1.33)));
				imageRenderer.setDeviceIndependent(true);
				imageRenderer.startExport();
				PDFRenderer renderer = new PDFRenderer(page, imageRenderer, new Rectangle(0, 0, (int)(page.getWidth() * 1.33), (int)(page.getHeight() * 1.33)), null, Color.WHITE);
				page.waitForFinish();
				renderer.run();
				imageRenderer.dispose();
				imageRenderer.endExport();
				// The text is encoded as UTF-8, matching the declared XML encoding.
				OutputStreamWriter writer = new OutputStreamWriter(out, "UTF-8");
				OutputFormat format = OutputFormat.createPrettyPrint();
				format.setTrimText(true);
				XMLWriter xmlWriter = new XMLWriter(writer, format);
				xmlWriter.write(PrintRenderer.render(new ByteArrayInputStream(bao2.toByteArray()), null, false));
				xmlWriter.close();
			}catch(Exception e){
				HgLogger.error(e);
			}
			out.flush();
			out.close();
		}else{
			BufferedImage image = new BufferedImage((int)(page.getWidth() * 1.33), (int)(page.getHeight() * 1.33), imageType);
			Graphics2D g = (Graphics2D)image.getGraphics();
			PDFRenderer renderer = new PDFRenderer(page, g, new Rectangle(0, 0, image.getWidth(), image.getHeight()), null, Color.WHITE);
			page.waitForFinish();
			renderer.run();
			g.dispose();
			ImageIO.write(image, type, out);
		}
	}

	/**
	 * Returns an empty string if the SVG cannot be parsed or written.
	 */
	private String prettySvg(byte[] data)
	{
		try
		{
			StringWriter svgWriter = new StringWriter();
			OutputFormat format = OutputFormat.createPrettyPrint();
			format.setTrimText(true);
			XMLWriter xmlWriter = new XMLWriter(svgWriter, format);
			xmlWriter.write(PrintRenderer.render(new ByteArrayInputStream(data), null, true));
			xmlWriter.close();
			return svgWriter.toString();
		}catch(Exception e){
			return "";
		}
	}

}
