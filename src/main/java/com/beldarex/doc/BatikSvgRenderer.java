/*
 * Keeps the SVG text and lazily builds a Batik GraphicsNode and the document size from it. setText
 * drops the cached tree only when the text changes, and measure and draw both rebuild it on
 * demand, so callers set the text before measuring or drawing.
 */
package com.beldarex.doc;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Dimension2D;
import java.io.IOException;
import java.io.StringReader;
import java.io.UncheckedIOException;

import org.apache.batik.anim.dom.SAXSVGDocumentFactory;
import org.apache.batik.bridge.BridgeContext;
import org.apache.batik.bridge.DocumentLoader;
import org.apache.batik.bridge.GVTBuilder;
import org.apache.batik.bridge.UserAgent;
import org.apache.batik.bridge.UserAgentAdapter;
import org.apache.batik.gvt.GraphicsNode;
import org.apache.batik.util.XMLResourceDescriptor;
import org.w3c.dom.svg.SVGDocument;

/**
 * SVG painter through Apache Batik: the text is built once into a graphics tree, which is then
 * painted at the size the element asks for.
 */
public class BatikSvgRenderer {

	private String text = "";
	private GraphicsNode node;
	private Dimension2D size;

	public void setText(String text) {
		if (!text.equals(this.text)) {
			this.text = text;
			node = null;
		}
	}

	private GraphicsNode build() {
		if (node == null) {
			try {
				SAXSVGDocumentFactory factory = new SAXSVGDocumentFactory(XMLResourceDescriptor.getXMLParserClassName());
				// The URI gives the parsed document a base location; the text itself comes from
				// the reader.
				SVGDocument doc = factory.createSVGDocument("file:/element.svg", new StringReader(text));
				UserAgent agent = new UserAgentAdapter();
				BridgeContext context = new BridgeContext(agent, new DocumentLoader(agent));
				// A static build, so no dynamic DOM bridge is kept for the tree.
				context.setDynamicState(BridgeContext.STATIC);
				node = new GVTBuilder().build(context, doc);
				size = context.getDocumentSize();
			} catch (IOException e) {
				// Wrapped unchecked so measure and draw need no throws clause.
				throw new UncheckedIOException(e);
			}
		}
		return node;
	}

	public Dimension measure() {
		build();
		// Rounds each side up, so a 10.2 by 5 document measures 11 by 5.
		return new Dimension((int) Math.ceil(size.getWidth()), (int) Math.ceil(size.getHeight()));
	}

	/**
	 * drawType places the drawing in the box as for SimpleSvgRenderer.
	 */
	public void draw(Graphics2D g, String drawType, int width, int height) {
		GraphicsNode gn = build();
		Graphics2D g2 = (Graphics2D) g.create();
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g2.transform(SimpleSvgRenderer.fitTransform(drawType, size.getWidth(), size.getHeight(), width, height));
		gn.paint(g2);
		g2.dispose();
	}
}
