/*
 * Holds the two extra settings of a rich text element, dataField and dataFormat, and carries them
 * through load, toMap and copying alongside PropertyMap's own values.
 */
package com.beldarex.doc;

import com.hg.util.StringUtil;

import java.util.HashMap;

/**
 * A rich text element: the attribute named by dataField holds its text, written in dataFormat
 * ("txt", "html" ...).
 */
public class RichTextBox extends PropertyMap {
	public String dataField;
	public String dataFormat;

	public RichTextBox(Document2 doc) {
		super(doc);
	}

	public RichTextBox(Document2 doc, HashMap map) {
		super(doc, map);
	}

	protected void initDefaults() {
		super.initDefaults();
		// Both fields start empty, and the element's type defaults to "html".
		type = "html";
		dataField = "";
		dataFormat = "";
	}

	public void load(HashMap map) {
		super.load(map);
		// A missing key keeps the value already set, which is the default after initDefaults.
		dataField = StringUtil.getString(map, "dataField", dataField);
		dataFormat = StringUtil.getString(map, "dataFormat", dataFormat);
	}

	public HashMap toMap() {
		HashMap map = super.toMap();
		map.put("dataField", dataField);
		map.put("dataFormat", dataFormat);
		return map;
	}

	protected ContentNode createCopy(Document2 doc) {
		// The copy is built from toMap, so it gets the same values, including the two fields.
		return new RichTextBox(doc, toMap());
	}
}
