package com.beldarex.doc;

import com.hg.util.StringUtil;

import java.util.HashMap;

/**
 * A chart element: its data is a table in text form (first column the categories, each further
 * column a series) drawn as chartType ("bar", "line", "pie", "radar", "bar,line" ...).
 */
public class ChartBox extends PropertyMap {
	/** Stored as the attribute "type". */
	public String chartType;
	public String data;
	public String title;
	public String subtitle;
	/** The cells of a sheet the data was built from, e.g. "A1:C4". */
	public String dataRange;

	public ChartBox(Document2 doc) {
		super(doc);
	}

	public ChartBox(Document2 doc, HashMap map) {
		super(doc, map);
	}

	protected void initDefaults() {
		super.initDefaults();
		type = "chart";
		chartType = "bar";
		data = "";
		title = "";
		subtitle = "";
		dataRange = "";
	}

	public void load(HashMap map) {
		super.load(map);
		chartType = StringUtil.getString(map, "type", chartType);
		data = StringUtil.getString(map, "data", data);
		title = StringUtil.getString(map, "title", title);
		subtitle = StringUtil.getString(map, "subtitle", subtitle);
		dataRange = StringUtil.getString(map, "dataRange", dataRange);
	}

	public HashMap toMap() {
		HashMap map = super.toMap();
		map.put("type", chartType);
		map.put("data", data);
		map.put("title", title);
		map.put("subtitle", subtitle);
		map.put("dataRange", dataRange);
		return map;
	}

	protected ContentNode createCopy(Document2 doc) {
		return new ChartBox(doc, toMap());
	}
}
