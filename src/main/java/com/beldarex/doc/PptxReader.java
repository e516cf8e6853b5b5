/*
 * Reads a PowerPoint 2007 presentation into a Document2 through PptReader's static helpers, so
 * both formats build pages, boxes, paragraphs and runs alike. The document takes the slide size
 * and the non-empty core properties, and each slide gets a new page. Each slide's shapes are
 * walked recursively, so group members land on the same page. Pictures keep their bytes and
 * anchor, and text shapes become boxes with a paragraph per text paragraph and a run per text run;
 * other shapes are skipped.
 */
package com.beldarex.doc;

import java.io.InputStream;
import java.util.List;

import org.apache.poi.POIXMLProperties;
import org.apache.poi.xslf.usermodel.TextAlign;
import org.apache.poi.xslf.usermodel.XMLSlideShow;
import org.apache.poi.xslf.usermodel.XSLFGroupShape;
import org.apache.poi.xslf.usermodel.XSLFPictureShape;
import org.apache.poi.xslf.usermodel.XSLFShape;
import org.apache.poi.xslf.usermodel.XSLFSlide;
import org.apache.poi.xslf.usermodel.XSLFTextParagraph;
import org.apache.poi.xslf.usermodel.XSLFTextRun;
import org.apache.poi.xslf.usermodel.XSLFTextShape;

/**
 * Opens a PowerPoint 2007 presentation (POI XSLF) as PptReader opens the older format: a page
 * for each slide, with its text boxes and pictures where they lie on the slide.
 */
public class PptxReader {

	public Document2 read(InputStream in) throws Exception {
		XMLSlideShow show = new XMLSlideShow(in);
		Document2 doc = PptReader.newDocument(show.getPageSize().getWidth(), show.getPageSize().getHeight());
		POIXMLProperties.CoreProperties core = show.getProperties().getCoreProperties();
		put(doc, "title", core.getTitle());
		put(doc, "author", core.getCreator());
		put(doc, "desc", core.getDescription());
		XSLFSlide[] slides = show.getSlides();
		for (int i = 0; i < slides.length; i++)
			addShapes(PptReader.newPage(doc), slides[i].getShapes());
		return doc;
	}

	private void addShapes(PropertyMap page, XSLFShape[] shapes) {
		for (int i = 0; i < shapes.length; i++) {
			// Groups are flattened: their members are added to the page with the anchors they
			// report.
			if (shapes[i] instanceof XSLFGroupShape) {
				addShapes(page, ((XSLFGroupShape) shapes[i]).getShapes());
			} else if (shapes[i] instanceof XSLFPictureShape) {
				PptReader.addImage(page, shapes[i].getAnchor(), ((XSLFPictureShape) shapes[i]).getPictureData().getData());
			} else if (shapes[i] instanceof XSLFTextShape) {
				PropertyMap box = PptReader.addBox(page, shapes[i].getAnchor());
				List paras = ((XSLFTextShape) shapes[i]).getTextParagraphs();
				for (int j = 0; j < paras.size(); j++) {
					XSLFTextParagraph p = (XSLFTextParagraph) paras.get(j);
					TextAlign a = p.getTextAlign();
					// Only center, right and justify are named; left and any other alignment give
					// "", the default.
					Block block = PptReader.addParagraph(box, a == TextAlign.CENTER ? "center" : a == TextAlign.RIGHT ? "right"
							: a == TextAlign.JUSTIFY ? "justify" : "", p.getLevel(), p.isBullet());
					List runs = p.getTextRuns();
					for (int k = 0; k < runs.size(); k++) {
						XSLFTextRun r = (XSLFTextRun) runs.get(k);
						// Each run keeps its font, size, style flags and colour as POI reports
						// them.
						PptReader.addRun(block, r.getText(), r.getFontFamily(), r.getFontSize(), r.isBold(), r.isItalic(),
								r.isUnderline(), r.isStrikethrough(), r.getFontColor());
					}
				}
			}
		}
	}

	private static void put(Document2 doc, String key, String value) {
		// Empty or missing properties are left out rather than stored as blanks.
		if (value != null && value.length() > 0)
			doc.properties.put(key, value);
	}
}
