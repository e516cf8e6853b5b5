/*
 * Stores a group of shapes as one content string, saved under "content". When that string is XML,
 * paintContent builds the element it describes with KeywordBuilder, lays it out and paints it
 * scaled so its laid-out size fills this element's box. Other content gets only the inherited
 * painting.
 */
package com.beldarex.doc;

import com.hg.util.StringUtil;

import java.util.HashMap;
import com.hg.util.XmlUtil;
import java.awt.Graphics2D;

/**
 * A graphic group element: content holds its shapes as document XML ("<..."), or a picture of
 * them as encoded image data.
 */
public class GraphicModel extends PropertyMap {
	public String content;

	public GraphicModel(Document2 doc) {
		super(doc);
	}

	public GraphicModel(Document2 doc, HashMap map) {
		super(doc, map);
	}

	protected void initDefaults() {
		super.initDefaults();
		type = "gshape";
		content = "";
	}

	public void load(HashMap map) {
		super.load(map);
		content = StringUtil.getString(map, "content", content);
	}

	public HashMap toMap() {
		HashMap map = super.toMap();
		map.put("content", content);
		return map;
	}

	protected ContentNode createCopy(Document2 doc) {
		return new GraphicModel(doc, toMap());
	}

	/** The element whose XML content holds, laid out and drawn stretched over the box. */
	public void paintContent(Graphics2D g) {
		if (content.startsWith("<")) {
			try {
				ContentNode node = KeywordBuilder.createBox(document, XmlUtil.parseText(content).getRootElement());
				if (node instanceof PropertyMap) {
					PropertyMap box = (PropertyMap) node;
					box.layout();
					// A copy of g carries the scale, so the caller's graphics is left unchanged
					// after dispose.
					Graphics2D g2 = (Graphics2D) g.create();
					// A 200 by 100 layout in a 100 by 50 box scales by 0.5 both ways; an empty
					// layout counts as 1, so there is no division by zero.
					g2.scale(width / (double) Math.max(1, box.width), height / (double) Math.max(1, box.height));
					DocPrep.paintBox(g2, box, 0, 0);
					g2.dispose();
				}
			} catch (Exception ex) {
				// Bad XML or a failed build goes to ErrorPainter instead of being thrown out of
				// painting.
				ErrorPainter.paintError(g, ex);
			}
		}
		super.paintContent(g);
	}
}
