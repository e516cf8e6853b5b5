/*
 * Converts between documents and JSON by way of the XML elements of the document file: each
 * element becomes a map with type, attributes, text and children, and back. Writing lets
 * KeywordBuilder build the XML, and reading hands the rebuilt element back to it, so both formats
 * share one set of rules for node kinds.
 */
package com.beldarex.doc;

import com.hg.doc.HeadingUtil;
import com.hg.util.HgException;
import com.hg.util.JsonUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * The document as JSON ("jdoc"): the elements of the document file as objects
 * {"type": name, "attributes": {...}, "text": ..., "children": [...]}. The JSON of one element
 * reads as a document holding that element, and that of a copied "__blank" frame as a document
 * holding its content.
 */
public class JsonCodec {

	public static String toJson(Document2 doc) {
		return JsonUtil.toJson(toObject(KeywordBuilder.toXml(doc).getRootElement()), true);
	}

	public static String toJson(ContentNode node) {
		return JsonUtil.toJson(toObject(KeywordBuilder.toElement(node)), true);
	}

	public static void write(Document2 doc, OutputStream out) throws HgException {
		try {
			// Encoded as UTF-8, which is what read expects.
			out.write(toJson(doc).getBytes("UTF-8"));
		} catch (IOException e) {
			throw new HgException(e);
		}
	}

	public static Document2 read(InputStream in) throws HgException {
		try {
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			byte[] b = new byte[8192];
			int n;
			// The whole stream is read into memory before parsing; it is not closed here.
			while ((n = in.read(b)) > 0)
				buf.write(b, 0, n);
			return parse(buf.toString("UTF-8"));
		} catch (IOException e) {
			throw new HgException(e);
		}
	}

	public static Document2 parse(String json) throws HgException {
		Element e;
		try {
			e = toElement(JsonUtil.parse(json));
		} catch (RuntimeException ex) {
			// Runtime errors while parsing or converting are wrapped, so callers only see
			// HgException.
			throw new HgException(ex);
		}
		// A whole document goes through the normal parser; anything else is read as one node.
		if (e.getName().equals("xdoc"))
			return KeywordBuilder.parse(e);
		Document2 doc = new Document2();
		ContentNode node = KeywordBuilder.createBox(doc, e);
		if (node instanceof Block)
			doc.blocks.add(node);
		else if (node instanceof PropertyMap && HeadingUtil.isBlankTarget((PropertyMap) node)) {
			// A copied selection's "__blank" frame reads as the paragraphs and elements it holds.
			doc.blocks.addAll(((PropertyMap) node).getBody());
			doc.shapes.addAll(((PropertyMap) node).getFloats());
		} else
			doc.shapes.add(node);
		return doc;
	}

	private static Map toObject(Element e) {
		Map map = new LinkedHashMap();
		map.put("type", e.getName());
		Map attributes = new LinkedHashMap();
		for (int i = 0; i < e.attributeCount(); i++)
			attributes.put(e.attribute(i).getName(), e.attribute(i).getValue());
		if (attributes.size() > 0)
			map.put("attributes", attributes);
		List elements = e.elements();
		// Text is written only for elements without child elements, and empty text adds no "text"
		// key.
		if (elements.size() == 0 && e.getText().length() > 0)
			map.put("text", e.getText());
		if (elements.size() > 0) {
			List children = new ArrayList();
			for (int i = 0; i < elements.size(); i++)
				children.add(toObject((Element) elements.get(i)));
			map.put("children", children);
		}
		return map;
	}

	private static Element toElement(Map map) {
		Element e = DocumentHelper.createElement(String.valueOf(map.get("type")));
		Map attributes = (Map) map.get("attributes");
		if (attributes != null)
			for (Iterator it = attributes.entrySet().iterator(); it.hasNext();) {
				Map.Entry entry = (Map.Entry) it.next();
				// A value that is not a string is written as its string form.
				e.addAttribute(String.valueOf(entry.getKey()), String.valueOf(entry.getValue()));
			}
		if (map.get("text") != null)
			e.addText(String.valueOf(map.get("text")));
		List children = (List) map.get("children");
		if (children != null)
			for (int i = 0; i < children.size(); i++)
				e.add(toElement((Map) children.get(i)));
		return e;
	}
}
