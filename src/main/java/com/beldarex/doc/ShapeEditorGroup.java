/*
 * A PropertyMap node that adds only shapeType, defaulting to "group". load keeps the current value
 * when the key is missing, and toMap writes it back, so it survives saving and copying.
 */
package com.beldarex.doc;

import com.hg.util.StringUtil;

import java.util.HashMap;

/**
 * A group of shapes made in the shape editor; shapeType tells what it stands for ("group",
 * "gshape" ...). A table cell holding one lays it out when run (TableCell.evaluate).
 */
public class ShapeEditorGroup extends PropertyMap {
	public String shapeType;

	public ShapeEditorGroup(Document2 doc) {
		super(doc);
	}

	public ShapeEditorGroup(Document2 doc, HashMap map) {
		super(doc, map);
	}

	protected void initDefaults() {
		super.initDefaults();
		shapeType = "group";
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

	/**
	 * The copy is rebuilt from toMap, so only what toMap writes carries over to the new document.
	 */
	protected ContentNode createCopy(Document2 doc) {
		return new ShapeEditorGroup(doc, toMap());
	}
}
