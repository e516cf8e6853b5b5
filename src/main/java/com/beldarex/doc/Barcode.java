package com.beldarex.doc;

import com.hg.util.StringUtil;

import java.util.HashMap;

/**
 * A polygon element; its number of corners is the attribute "points".
 */
public class Barcode extends PropertyMap {
	/** The kind of polygon, as the editor names it. */
	public String shapeType;

	public Barcode(Document2 doc) {
		super(doc);
	}

	public Barcode(Document2 doc, HashMap map) {
		super(doc, map);
	}

	protected void initDefaults() {
		super.initDefaults();
		type = "polygon";
		shapeType = "";
	}

	public void load(HashMap map) {
		super.load(map);
		shapeType = StringUtil.getString(map, "shapeType", shapeType);
	}

	public HashMap toMap() {
		HashMap map = super.toMap();
		map.put("shapeType", shapeType);
		return map;
	}

	protected ContentNode createCopy(Document2 doc) {
		return new Barcode(doc, toMap());
	}
}
