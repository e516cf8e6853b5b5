package com.beldarex.doc;

import com.hg.util.StringUtil;

import java.util.HashMap;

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
}
