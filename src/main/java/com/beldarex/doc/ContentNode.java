package com.beldarex.doc;

import com.hg.util.HgException;
import com.hg.util.StringUtil;
import com.hg.util.TextFormat;

import java.awt.Color;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * A node of the document tree: paragraphs, text runs and elements. Its attributes are its fields
 * (toMap writes them, load reads them); attributes no field knows are kept in attributes.
 */
public class ContentNode implements Cloneable {
	/** The kind of node, the element name in the document file: "para", "text", "rect" ... */
	public String type = "";
	public String name = "";
	public Document2 document;
	public ContentNode parent;
	public ArrayList children = new ArrayList();
	/** Attributes without a field of their own. */
	public HashMap attributes = new HashMap();

	public ContentNode(Document2 doc) {
		document = doc;
		initDefaults();
	}

	public ContentNode(Document2 doc, HashMap map) {
		this(doc);
		load(map);
		// Keys that no field took are kept, so they are saved again.
		HashMap known = toMap();
		for (Iterator it = map.keySet().iterator(); it.hasNext();) {
			Object key = it.next();
			if (!known.containsKey(key))
				attributes.put(key, map.get(key));
		}
	}

	/** Sets the fields to their defaults; called by the constructors. */
	protected void initDefaults() {
	}

	/** Reads the attributes of map into the fields; a key missing from map keeps its field. */
	public void load(HashMap map) {
		name = StringUtil.getString(map, "name", name);
	}

	/** The attributes, every field as text. */
	public HashMap toMap() {
		HashMap map = new HashMap(attributes);
		map.put("name", name);
		return map;
	}

	public Object getAttribute(String key) {
		return toMap().get(key);
	}

	/** Sets one attribute: the field of that name, else an entry of attributes. */
	public void setAttribute(String key, Object value) {
		if (value instanceof Color)
			value = TextFormat.format((Color) value);
		else if (value != null && !(value instanceof String))
			value = String.valueOf(value);
		if (!attributes.containsKey(key) && toMap().containsKey(key)) {
			HashMap map = new HashMap();
			map.put(key, value == null ? "" : value);
			load(map);
		} else {
			attributes.put(key, value);
		}
	}

	/** The value of a name in expressions that run on this node. */
	protected Object getProperty(String name) {
		return getAttribute(name);
	}

	/** A node of the same kind with the same attributes, without children, in doc. */
	protected ContentNode createCopy(Document2 doc) {
		return new ContentNode(doc, toMap());
	}

	public Object clone() {
		return createCopy(document);
	}

	/** A deep copy of node, children included, owned by doc. */
	public static ContentNode copyNode(Document2 doc, ContentNode node) throws HgException {
		ContentNode copy = node.createCopy(doc);
		copy.type = node.type;
		copy.children.clear();
		for (int i = 0; i < node.children.size(); i++) {
			Object child = node.children.get(i);
			if (!(child instanceof ContentNode))
				throw new HgException("Cannot copy " + child);
			ContentNode c = copyNode(doc, (ContentNode) child);
			c.parent = copy;
			copy.children.add(c);
		}
		return copy;
	}

	/** The first node named name among the descendants, depth first, or null. */
	public ContentNode findBox(String name) {
		for (int i = 0; i < children.size(); i++) {
			if (!(children.get(i) instanceof ContentNode))
				continue;
			ContentNode child = (ContentNode) children.get(i);
			ContentNode found = name.equals(child.name) ? child : child.findBox(name);
			if (found != null)
				return found;
		}
		return null;
	}

	/** The text of the children, one after the other. */
	public String toString() {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < children.size(); i++)
			sb.append(children.get(i));
		return sb.toString();
	}

	protected static Color getColor(HashMap map, String key, Color def) {
		return map.containsKey(key) ? TextFormat.toColor(StringUtil.getString(map, key), null) : def;
	}

	protected static String format(Color c) {
		return TextFormat.format(c);
	}
}
