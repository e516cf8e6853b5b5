/*
 * Turns form data text into a field map, choosing the format by the first character after
 * trimming. '{' goes to the JSON parser, '<' reads the root element, and anything else is loaded
 * as properties lines into a new HashMap.
 */
package com.beldarex.doc;

import com.hg.util.JsonUtil;
import com.hg.util.XmlUtil;

import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import org.dom4j.Element;

/**
 * Reads the field values of a form from data text: a JSON object, an XML element whose
 * attributes and child elements are the fields, or lines of name=value.
 */
public class DataParser {

	public static Map parse(String text) throws Exception {
		String s = text.trim();
		if (s.startsWith("{"))
			return JsonUtil.parse(s);
		Map values = new HashMap();
		if (s.startsWith("<")) {
			Element root = XmlUtil.parseText(s).getRootElement();
			for (int i = 0; i < root.attributeCount(); i++)
				values.put(root.attribute(i).getName(), root.attribute(i).getValue());
			for (Iterator it = root.elementIterator(); it.hasNext();) {
				Element e = (Element) it.next();
				// Child elements are read after attributes, so a child overrides an attribute of
				// the same name, and a repeated child keeps only its last text.
				values.put(e.getName(), e.getText());
			}
			return values;
		}
		Properties lines = new Properties();
		try {
			lines.load(new StringReader(s));
		} catch (IOException e) {
		}
		values.putAll(lines);
		return values;
	}
}
