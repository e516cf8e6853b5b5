/*
 * Parses XML with external DTD and entity loading off, escapes attribute text, and turns CSV text
 * or maps and lists into an "xdata" document whose element names come from fixName. fromCsv takes
 * its lines from parseCsv, a small quote-aware splitter. fromObj walks its value recursively
 * through addValue.
 */
package com.hg.util;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * dom4j helpers.
 */
public class XmlUtil {

	/** A reader that does not fetch external DTDs nor resolve external entities. */
	public static SAXReader createSAXReader() {
		SAXReader reader = new SAXReader();
		try {
			reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (Exception e) {
		}
		return reader;
	}

	public static Document parseText(String text) throws DocumentException {
		return createSAXReader().read(new StringReader(text));
	}

	/** Encodes a value as in an XML attribute, line breaks and tabs included. */
	public static String attEncode(String s) {
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			// An XML parser reads raw line breaks and tabs in an attribute back as spaces, so they
			// become character references; apostrophes are left as they are.
			case '\n': sb.append("&#10;"); break;
			case '\r': sb.append("&#13;"); break;
			case '\t': sb.append("&#9;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}

	public static String fixName(String name) {
		return fixName(name, "");
	}

	/**
	 * An XML element name made of name: characters a name cannot hold are dropped, and "_" goes
	 * before a start that cannot begin one. An empty result gives def.
	 */
	public static String fixName(String name, String def) {
		StringBuilder sb = new StringBuilder();
		if (name != null) {
			for (int i = 0; i < name.length(); i++) {
				char c = name.charAt(i);
				// Only letters, digits, "_", "-" and "." are kept, so "Unit Price ($)" becomes
				// "UnitPrice".
				if (Character.isLetterOrDigit(c) || c == '_' || c == '-' || c == '.')
					sb.append(c);
			}
		}
		if (sb.length() == 0)
			return def;
		char c = sb.charAt(0);
		// A start that is a digit, "-" or "." gets the underscore, so "3rd" gives "_3rd".
		if (!Character.isLetter(c) && c != '_')
			sb.insert(0, '_');
		return sb.toString();
	}

	/** CSV text as xdata: the first line names the columns, each further line is a row. */
	public static Document fromCsv(String csv) {
		Document doc = DocumentHelper.createDocument();
		Element root = doc.addElement("xdata");
		List lines = parseCsv(csv);
		if (lines.isEmpty())
			return doc;
		List head = (List) lines.get(0);
		String[] names = new String[head.size()];
		for (int i = 0; i < names.length; i++)
			names[i] = fixName((String) head.get(i), "col" + (i + 1));
		for (int r = 1; r < lines.size(); r++) {
			List line = (List) lines.get(r);
			Element row = root.addElement("row");
			// Each row gets one child per header: extra cells are dropped and missing ones are
			// written as empty text.
			for (int i = 0; i < names.length; i++)
				row.addElement(names[i]).setText(i < line.size() ? (String) line.get(i) : "");
		}
		return doc;
	}

	private static List parseCsv(String s) {
		List lines = new ArrayList();
		List line = new ArrayList();
		StringBuilder field = new StringBuilder();
		boolean quoted = false;
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			// Inside quotes a doubled quote is one quote and a lone one ends the quoting, so a,"b
			// ""c""" gives a and b "c". Commas and line breaks inside quotes are kept as text.
			if (quoted) {
				if (c != '"')
					field.append(c);
				else if (i + 1 < s.length() && s.charAt(i + 1) == '"')
					field.append(s.charAt(++i));
				else
					quoted = false;
			} else if (c == '"') {
				quoted = true;
			} else if (c == ',') {
				line.add(field.toString());
				field.setLength(0);
			} else if (c == '\n' || c == '\r') {
				// CRLF counts as one break. The line always gets its last field, so an empty line
				// gives one empty cell.
				if (c == '\r' && i + 1 < s.length() && s.charAt(i + 1) == '\n')
					i++;
				line.add(field.toString());
				field.setLength(0);
				lines.add(line);
				line = new ArrayList();
			} else {
				field.append(c);
			}
		}
		// Text ending in a line break adds no empty last line; empty text gives no lines and a
		// bare xdata root.
		if (field.length() > 0 || !line.isEmpty()) {
			line.add(field.toString());
			lines.add(line);
		}
		return lines;
	}

	/**
	 * An object as xdata: a map gives an element per key (a list value repeats the element), a
	 * list at the top gives "row" elements, anything else gives text. A Document is kept.
	 */
	public static Document fromObj(Object obj) {
		if (obj instanceof Document)
			return (Document) obj;
		Document doc = DocumentHelper.createDocument();
		Element root = doc.addElement("xdata");
		// A list nested inside a list item is not expanded; addValue writes it with
		// String.valueOf.
		if (obj instanceof List) {
			for (Iterator it = ((List) obj).iterator(); it.hasNext();)
				addValue(root.addElement("row"), it.next());
		} else {
			addValue(root, obj);
		}
		return doc;
	}

	private static void addValue(Element e, Object value) {
		if (value instanceof Map) {
			for (Iterator it = ((Map) value).entrySet().iterator(); it.hasNext();) {
				Map.Entry entry = (Map.Entry) it.next();
				// Keys fall back to "item" when fixName leaves nothing, as for a key of "@".
				String name = fixName(String.valueOf(entry.getKey()), "item");
				// A list value repeats the element once per item, so an empty list adds none.
				if (entry.getValue() instanceof List) {
					for (Iterator li = ((List) entry.getValue()).iterator(); li.hasNext();)
						addValue(e.addElement(name), li.next());
				} else {
					addValue(e.addElement(name), entry.getValue());
				}
			}
		} else if (value != null) {
			e.setText(String.valueOf(value));
		}
	}
}
