/*
 * Renders xdoc text into an image. The text is parsed into a document, and its page layout is
 * given the requested width and height. A DocPrep is then built over it, and only the first page
 * is painted, with antialiasing, into a transparent ARGB image.
 */
package com.beldarex.doc;

import com.hg.util.HgException;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

/**
 * Draws an xdoc text for the viewer's items (Item reaches render by reflection): the document is
 * laid out on a paper of the item's size and its first page drawn into an image of that size.
 */
public class XdocRenderer {

	public BufferedImage render(String xdoc, int w, int h) throws HgException {
		Document2 doc = KeywordBuilder.parse(xdoc);
		// The paper size is set before DocPrep is constructed, so the preparation sees the item's
		// size rather than the size written in the xdoc.
		doc.getPageLayout().width = w;
		doc.getPageLayout().height = h;
		DocPrep prep = new DocPrep(doc, true);
		// BufferedImage rejects a zero or negative side, so a 0 by 0 item still gets a 1 by 1
		// image.
		BufferedImage image = new BufferedImage(Math.max(1, w), Math.max(1, h), BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = image.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		// A document with no pages gives the image as created, fully transparent.
		if (prep.pageCount() > 0)
			prep.paintPage(g, 0);
		g.dispose();
		return image;
	}
}
