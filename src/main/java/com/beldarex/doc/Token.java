/*
 * An element of type "emoji" whose only own attribute is the enabled string; load reads it and
 * toMap writes it on top of the base map.
 */
package com.beldarex.doc;

import com.hg.util.StringUtil;

import java.util.HashMap;

import javax.swing.JComponent;

/**
 * An emoji element: a character drawn as a picture in the text.
 */
public class Token extends PropertyMap {
	/** "true" or "false". */
	public String enabled;
	/** The component showing the element in the editor, while it is shown. */
	public JComponent component;

	public Token(Document2 doc) {
		super(doc);
	}

	public Token(Document2 doc, HashMap map) {
		super(doc, map);
	}

	protected void initDefaults() {
		super.initDefaults();
		type = "emoji";
		enabled = "true";
	}

	public void load(HashMap map) {
		super.load(map);
		enabled = StringUtil.getString(map, "enabled", enabled);
	}

	public HashMap toMap() {
		HashMap map = super.toMap();
		map.put("enabled", enabled);
		return map;
	}

	protected ContentNode createCopy(Document2 doc) {
		// Copies are rebuilt from toMap, so the component field is not carried over.
		return new Token(doc, toMap());
	}
}
