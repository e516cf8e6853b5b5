/*
 * Paints each page of a Document2 into a PNG and writes a PowerPoint 97 slide show with one slide
 * per page, the picture stretched over the whole slide. One DocPrep is built for the document and
 * reused for every page, painting by page index. The slide size is the page layout converted from
 * pixels to points, and every picture is anchored to that size.
 */
package com.beldarex.doc;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;

import javax.imageio.ImageIO;

import org.apache.poi.hslf.model.Picture;
import org.apache.poi.hslf.model.Slide;
import org.apache.poi.hslf.usermodel.SlideShow;

/**
 * Writes a document as a PowerPoint 97 slide show (POI HSLF): one slide of the page size for
 * each page, holding the page painted as a picture.
 */
public class PptWriter {
	/** Points per pixel (96 pixels an inch). */
	private static final double PT = 0.75;
	/** Pixels painted per page pixel, for a sharper picture. */
	private static final int ZOOM = 2;

	private Document2 doc;

	public PptWriter(Document2 doc) {
		this.doc = doc;
	}

	public void write(OutputStream out) throws Exception {
		DocPrep prep = new DocPrep(doc);
		PageLayout layout = doc.getPageLayout();
		// At least 1 pixel each way, since BufferedImage refuses a zero size.
		int w = Math.max(1, layout.getWidth()), h = Math.max(1, layout.getHeight());
		SlideShow show = new SlideShow();
		// An 800 by 600 pixel page gives a 600 by 450 point slide.
		show.setPageSize(new Dimension((int) Math.round(w * PT), (int) Math.round(h * PT)));
		for (int i = 0; i < doc.pageCount; i++) {
			// The image is twice the page size: an 800-pixel page becomes a 1600-pixel image,
			// which the anchor below shrinks back to the slide.
			BufferedImage image = new BufferedImage(w * ZOOM, h * ZOOM, BufferedImage.TYPE_INT_RGB);
			Graphics2D g = image.createGraphics();
			// An RGB image starts black, so the page is whitened before painting.
			g.setColor(Color.WHITE);
			g.fillRect(0, 0, image.getWidth(), image.getHeight());
			g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
			// Scaling after the fill lets paintPage work in page pixels.
			g.scale(ZOOM, ZOOM);
			prep.paintPage(g, i);
			g.dispose();
			ByteArrayOutputStream png = new ByteArrayOutputStream();
			ImageIO.write(image, "png", png);
			Slide slide = show.createSlide();
			Picture picture = new Picture(show.addPicture(png.toByteArray(), Picture.PNG));
			picture.setAnchor(new Rectangle(0, 0, show.getPageSize().width, show.getPageSize().height));
			slide.addShape(picture);
		}
		// The stream is flushed, not closed; the caller owns it.
		show.write(out);
		out.flush();
	}
}
