/*
 * Turns UTF-8 SVG bytes into an ARGB image sized by the drawing's measured size. The drawing is
 * painted in the "fact" mode, which keeps its own size.
 */
package com.hg.doc;

import com.beldarex.doc.BatikSvgRenderer;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.nio.charset.StandardCharsets;

/**
 * Rasterizes SVG data (UTF-8 text) into a transparent image of the drawing's own size.
 */
public class SvgRenderer {

	public static BufferedImage render(byte[] data) {
		BatikSvgRenderer svg = new BatikSvgRenderer();
		svg.setText(new String(data, StandardCharsets.UTF_8));
		Dimension size = svg.measure();
		// A drawing that measures 0 in either direction still gets a valid 1-pixel side.
		BufferedImage image = new BufferedImage(Math.max(1, size.width), Math.max(1, size.height), BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = image.createGraphics();
		svg.draw(g, "fact", image.getWidth(), image.getHeight());
		g.dispose();
		return image;
	}
}
