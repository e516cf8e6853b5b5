/*
 * Reads SVG text from a stream, checks that its root element is svg, and wraps the whole text in a
 * single GroupShape of type svg inside one Block of a new Document2. The shape's size comes from
 * the root's width and height attributes. When those are missing or a percentage, it uses the
 * viewBox's third and fourth figures, then DEFAULT_SIZE.
 */
package com.beldarex.doc;

import com.hg.util.HgException;
import com.hg.util.HttpUtil;
import com.hg.util.IndexUtil;
import com.hg.util.XmlUtil;

import java.io.InputStream;

import org.dom4j.Element;

/**
 * Opens an SVG picture as a document holding one SVG element (the extension element "svg") of
 * the picture's size, as PdfConverter places a rendered page.
 */
public class SvgReader {
	private static final int DEFAULT_SIZE = 300;

	public Document2 read(InputStream in) throws Exception {
		String svg = HttpUtil.readStream(in);
		Element root;
		try {
			root = XmlUtil.parseText(svg).getRootElement();
		} catch (Exception e) {
			throw new HgException(e);
		}
		if (!root.getName().equals("svg"))
			throw new HgException("Not an SVG document: <" + root.getName() + ">");
		// The size: width and height in pixels ("pt" counts 4/3), else those of the viewBox.
		String[] box = root.attributeValue("viewBox", "").trim().split("[\\s,]+");
		int width = length(root.attributeValue("width"), box.length == 4 ? IndexUtil.toDouble(box[2], DEFAULT_SIZE) : DEFAULT_SIZE);
		int height = length(root.attributeValue("height"), box.length == 4 ? IndexUtil.toDouble(box[3], DEFAULT_SIZE) : DEFAULT_SIZE);
		Document2 doc = new Document2();
		GroupShape shape = new GroupShape(doc);
		shape.setAttribute("type", "svg");
		shape.setAttribute("text", svg);
		shape.width = width;
		shape.height = height;
		Block block = new Block(doc);
		// The shape and the block are linked both ways, parent and child, before the block joins
		// the document's blocks.
		shape.parent = block;
		block.children.add(shape);
		doc.blocks.add(block);
		return doc;
	}

	private static int length(String value, double def) {
		if (value == null || value.endsWith("%"))
			return (int) def;
		// A value ending in pt is scaled by 4/3, so 72pt gives 96; any other trailing lowercase
		// unit such as px is stripped without scaling, and a percentage takes the fallback.
		double coef = value.endsWith("pt") ? 4 / 3.0 : 1;
		return (int) (IndexUtil.toDouble(value.replaceAll("[a-z]+$", ""), def) * coef);
	}
}
