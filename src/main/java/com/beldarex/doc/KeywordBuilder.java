/*
 * Reads and writes the document file through dom4j elements. Reading checks the root, then walks
 * its children in order, sends fixed names to parts of the document, and passes every other
 * element to createBox, which picks a node class by element name and builds the children
 * recursively. Writing mirrors this: toXml builds each part, and toElement writes only the
 * attributes that differ from a fresh node of the same class. Those defaults are found once per
 * class and type and cached for the whole call. Output goes through a writer that keeps line
 * breaks and tabs in attributes.
 */
package com.beldarex.doc;

import com.hg.util.HgException;
import com.hg.util.Messages;
import com.hg.util.XmlUtil;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.io.Writer;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;

/**
 * The document file (xdoc): the document as XML, and back. The root element "xdoc" holds "meta"
 * (the properties as attributes), "paper" (the page layout), one "param" per parameter, the layers
 * "back", "front" and "body", "xdata", then the paragraphs and the floating elements. Every node is
 * one element named by its type, its attributes as XML attributes (those that differ from a new
 * node of the same kind), the text of a run as the element's text.
 */
public class KeywordBuilder {
	/**
	 * The map key under which a run's text travels; it is written as element text, never as an
	 * attribute.
	 */
	private static final String TEXT = "TEXT";

	public static Document2 parse(InputStream in) throws HgException {
		try {
			SAXReader reader = XmlUtil.createSAXReader();
			// The stream is read as UTF-8.
			reader.setEncoding("UTF-8");
			return parse(reader.read(in).getRootElement());
		} catch (DocumentException e) {
			throw new HgException(e);
		}
	}

	public static Document2 parse(String xml) throws HgException {
		try {
			return parse(DocumentHelper.parseText(xml).getRootElement());
		} catch (DocumentException e) {
			throw new HgException(e);
		}
	}

	/**
	 * Children of the root are handled in file order, so paragraphs and floating elements keep
	 * their order.
	 */
	public static Document2 parse(Element root) throws HgException {
		if (!root.getName().equals("xdoc"))
			throw new HgException(Messages.format("doc.NotDocument", root.getName()));
		Document2 doc = new Document2();
		// A missing type or xdataUrl reads as the empty string.
		doc.setType(root.attributeValue("type", ""));
		doc.xdataUrl = root.attributeValue("xdataUrl", "");
		for (Iterator it = root.elementIterator(); it.hasNext();) {
			Element e = (Element) it.next();
			String name = e.getName();
			if (name.equals("meta")) {
				doc.properties.putAll(toMap(e));
			} else if (name.equals("paper")) {
				doc.getPageLayout().load(toMap(e));
			} else if (name.equals("param")) {
				OptionItem item = new OptionItem();
				// Each missing attribute keeps the value of a new OptionItem, which matches toXml
				// leaving out values equal to those.
				item.key = e.attributeValue("key", item.key);
				item.label = e.attributeValue("label", item.label);
				item.value = e.attributeValue("value", item.value);
				item.type = e.attributeValue("type", item.type);
				item.options = e.attributeValue("options", item.options);
				item.hint = e.attributeValue("hint", item.hint);
				doc.params.add(item);
			} else if (name.equals("back") || name.equals("front") || name.equals("body")) {
				// A layer is always a plain PropertyMap, whatever its attributes, and gets its
				// children like any other node.
				PropertyMap layer = new PropertyMap(doc, toMap(e));
				addChildren(doc, layer, e);
				if (name.equals("back"))
					doc.back = layer;
				else if (name.equals("front"))
					doc.front = layer;
				else
					doc.body = layer;
			} else if (name.equals("xdata")) {
				// The data's own root is kept inside <xdata>, so XPath bindings still match.
				List data = e.elements();
				// With exactly one child, that child becomes the data root; otherwise the whole
				// xdata element is copied as the root.
				doc.xdata = DocumentHelper.createDocument(data.size() == 1 ? ((Element) data.get(0)).createCopy() : e.createCopy());
			} else {
				// Any other name is a content node: paragraphs go to blocks, everything else to
				// floating shapes.
				ContentNode node = createBox(doc, e);
				if (node instanceof Block)
					doc.blocks.add(node);
				else
					doc.shapes.add(node);
			}
		}
		return doc;
	}

	/** Reads the document file at path. */
	public static Document2 load(String path) throws HgException {
		try {
			InputStream in = new FileInputStream(path);
			try {
				Document2 doc = parse(in);
				// The path is recorded as the source only after a successful parse.
				doc.source = path;
				return doc;
			} finally {
				// The stream is closed on success and on failure alike.
				in.close();
			}
		} catch (IOException e) {
			throw new HgException(e);
		}
	}

	/** Writes doc to the file at path. */
	public static void save(Document2 doc, String path) throws HgException {
		try {
			OutputStream out = new FileOutputStream(path);
			try {
				// The file is closed in the finally block, even when writing throws.
				saveXdoc(doc, out);
			} finally {
				out.close();
			}
		} catch (IOException e) {
			throw new HgException(e);
		}
	}

	public static void saveXdoc(Document2 doc, OutputStream out) throws HgException {
		try {
			OutputFormat format = OutputFormat.createPrettyPrint();
			format.setEncoding("UTF-8");
			// Turning off text trimming keeps spaces at the edges of runs.
			format.setTrimText(false);
			format.setNewLineAfterDeclaration(false);
			XMLWriter writer = newWriter(out, format);
			writer.write(toXml(doc));
			// Flushing without closing leaves the stream open for the caller.
			writer.flush();
		} catch (IOException e) {
			throw new HgException(e);
		}
	}

	/** A zip whose entry "xdoc.xdoc" holds the document file. */
	public static void saveZip(Document2 doc, OutputStream out) throws HgException {
		try {
			ZipOutputStream zos = new ZipOutputStream(out);
			zos.putNextEntry(new ZipEntry("xdoc.xdoc"));
			saveXdoc(doc, zos);
			zos.closeEntry();
			// finish completes the zip without closing out, which stays the caller's to close.
			zos.finish();
		} catch (IOException e) {
			throw new HgException(e);
		}
	}

	public static Document toXml(Document2 doc) {
		Element root = DocumentHelper.createElement("xdoc");
		if (doc.getType().length() > 0)
			root.addAttribute("type", doc.getType());
		if (doc.xdataUrl.length() > 0)
			root.addAttribute("xdataUrl", doc.xdataUrl);
		// Properties are compared with an empty map, so every string property is written.
		setAttributes(root.addElement("meta"), doc.properties, new HashMap());
		// One default cache for the whole document, so the fresh defaults of each node kind are
		// built once per call.
		Map defaults = new HashMap();
		// Only page settings that differ from a new layout are written.
		setAttributes(root.addElement("paper"), doc.getPageLayout().toMap(), new PageLayout(null).toMap());
		for (int i = 0; i < doc.params.size(); i++) {
			OptionItem item = (OptionItem) doc.params.get(i);
			OptionItem def = new OptionItem();
			Element e = root.addElement("param");
			// The key is always written, even when it equals the default.
			e.addAttribute("key", item.key);
			addAttribute(e, "label", item.label, def.label);
			addAttribute(e, "value", item.value, def.value);
			addAttribute(e, "type", item.type, def.type);
			addAttribute(e, "options", item.options, def.options);
			addAttribute(e, "hint", item.hint, def.hint);
		}
		addLayer(root, "back", doc.back, defaults);
		addLayer(root, "front", doc.front, defaults);
		addLayer(root, "body", doc.body, defaults);
		// A dom4j element can belong to one parent only, so a copy of the data root is added.
		if (doc.xdata != null && doc.xdata.getRootElement() != null) {
			root.addElement("xdata").add(doc.xdata.getRootElement().createCopy());
		}
		for (int i = 0; i < doc.blocks.size(); i++)
			root.add(toElement((ContentNode) doc.blocks.get(i), defaults));
		for (int i = 0; i < doc.shapes.size(); i++)
			root.add(toElement((ContentNode) doc.shapes.get(i), defaults));
		return DocumentHelper.createDocument(root);
	}

	private static void addAttribute(Element e, String name, String value, String def) {
		// Values equal to the default are left out; parse restores them from a new OptionItem.
		if (!value.equals(def))
			e.addAttribute(name, value);
	}

	private static void addLayer(Element root, String name, PropertyMap layer, Map defaults) {
		// A missing layer writes no element, and parse then does not set that layer.
		if (layer == null)
			return;
		Element e = toElement(layer, defaults);
		// The node is first written under its own type, then renamed to the layer name that parse
		// looks for.
		e.setName(name);
		root.add(e);
	}

	/** The document file as text. */
	public static String build(Document2 doc) {
		return write(toXml(doc).getRootElement());
	}

	/** One node as XML text. */
	/** The document's source text, escaped to stand in an HTML attribute value. */
	public static String describe(Document2 doc) {
		return com.hg.util.HexUtil.escapeHtml(build(doc));
	}

	public static String build(ContentNode node) {
		return write(toElement(node));
	}

	private static String write(Element e) {
		try {
			StringWriter sw = new StringWriter();
			// Compact output on one line with no XML declaration, so the text can be embedded in
			// other content.
			OutputFormat format = OutputFormat.createCompactFormat();
			format.setSuppressDeclaration(true);
			format.setTrimText(false);
			XMLWriter writer = newWriter(sw, format);
			writer.write(e);
			writer.flush();
			return sw.toString();
		} catch (IOException ex) {
			throw new IllegalStateException(ex);
		}
	}

	/** A writer that keeps line breaks and tabs in attribute values as character references. */
	private static XMLWriter newWriter(Object out, OutputFormat format) throws IOException {
		XMLWriter writer = new XMLWriter(format) {
			protected String escapeAttributeEntities(String text) {
				// XML readers turn raw line breaks and tabs in attributes into spaces, so writing
				// them as character references keeps multi-line values intact across save and
				// load.
				return super.escapeAttributeEntities(text).replace("\r", "&#13;").replace("\n", "&#10;")
						.replace("\t", "&#9;");
			}
		};
		// Output streams and writers both work; any other object fails the cast to Writer.
		if (out instanceof OutputStream)
			writer.setOutputStream((OutputStream) out);
		else
			writer.setWriter((Writer) out);
		return writer;
	}

	public static Element toElement(ContentNode node) {
		// A fresh default cache, so a single node is compared against defaults built just for this
		// call.
		return toElement(node, new HashMap());
	}

	private static Element toElement(ContentNode node, Map defaults) {
		Element e = DocumentHelper.createElement(tagOf(node));
		HashMap map = node.toMap();
		// Only attributes that differ from a fresh node of this kind are written.
		setAttributes(e, map, defaultMap(node, defaults));
		Object text = map.get(TEXT);
		// Only non-empty text is written; a run with empty text becomes an empty element.
		if (text instanceof String && ((String) text).length() > 0)
			e.addText((String) text);
		for (int i = 0; i < node.children.size(); i++)
			if (node.children.get(i) instanceof ContentNode)
				e.add(toElement((ContentNode) node.children.get(i), defaults));
		return e;
	}

	private static String tagOf(ContentNode node) {
		// A node with no type is written as "rect".
		return node.type.length() > 0 ? node.type : "rect";
	}

	/** The attributes of a new node of the same kind; empty when that is another class. */
	private static Map defaultMap(ContentNode node, Map defaults) {
		// The key joins class name and type, because one class can serve several types; an
		// ImageBox typed "img" gets the class name, a colon and "img".
		String key = node.getClass().getName() + ":" + node.type;
		Map map = (Map) defaults.get(key);
		if (map == null) {
			ContentNode fresh = createBox(new Document2(), DocumentHelper.createElement(tagOf(node)));
			// If createBox yields another class for this tag, nothing counts as a default and
			// every attribute is written.
			map = fresh.getClass() == node.getClass() ? fresh.toMap() : new HashMap();
			defaults.put(key, map);
		}
		return map;
	}

	private static void setAttributes(Element e, Map map, Map defaults) {
		// A sorted copy writes attributes in key order, so the same document always saves to the
		// same text.
		for (Iterator it = new TreeMap(map).entrySet().iterator(); it.hasNext();) {
			Map.Entry entry = (Map.Entry) it.next();
			Object value = entry.getValue();
			// The text key and values that are not strings never become attributes.
			if (entry.getKey().equals(TEXT) || !(value instanceof String))
				continue;
			// A key with no default is always written, since null never equals a string.
			if (!value.equals(defaults.get(entry.getKey())))
				e.addAttribute((String) entry.getKey(), (String) value);
		}
	}

	private static HashMap toMap(Element e) {
		HashMap map = new HashMap();
		for (int i = 0; i < e.attributeCount(); i++)
			map.put(e.attribute(i).getName(), e.attribute(i).getValue());
		return map;
	}

	/** The node an element stands for, with its children, owned by doc. */
	public static ContentNode createBox(Document2 doc, Element e) {
		HashMap map = toMap(e);
		String name = e.getName();
		ContentNode node;
		if (name.equals("para")) {
			node = new Block(doc, map);
		} else if (name.equals("text")) {
			// The element's text travels in the map under the TEXT key for the run to pick up.
			map.put(TEXT, e.getText());
			node = new TextRun(doc, map);
		} else {
			// All other names go through the element table, which falls back to a plain
			// PropertyMap.
			node = newElement(doc, name, map);
		}
		// Children are read for every kind of node, text runs included.
		addChildren(doc, node, e);
		return node;
	}

	/** A new element of the kind name ("chart", "xtable" ...); for another name a PropertyMap of that type. */
	private static PropertyMap newElement(Document2 doc, String name, HashMap map) {
		// Each listed name maps to a fixed node class, and writing builds a fresh node of that
		// class through this table to find its defaults.
		switch (name) {
		case "ellipse": return new Stamp(doc, map);
		case "polygon": return new Barcode(doc, map);
		case "stext": return new Sketch(doc, map);
		case "line": return new EllipseShape(doc, map);
		case "img": return new ImageBox(doc, map);
		case "chart": return new ChartBox(doc, map);
		case "xtable": return new TableBox(doc, map);
		case "gshape": return new GraphicModel(doc, map);
		case "extele": return new GroupShape(doc, map);
		case "xdoc": return new EditAction(doc, map);
		case "html": return new RichTextBox(doc, map);
		case "call": return new DocCall(doc, map);
		case "table": return new Placeholder(doc, map);
		case "if": return new LabelBox(doc, map);
		case "for": return new ForBox(doc, map);
		case "loop": return new LoopElement(doc, map);
		case "while": return new WhileNode(doc, map);
		case "switch": return new ChoiceItem(doc, map);
		case "dict": return new DictElement(doc, map);
		case "input": return new InputElement(doc, map);
		case "cell": return new TableCell(doc, map);
		case "path": return new Canvas(doc, map);
		case "http": return new HttpBox(doc, map);
		case "glyph": return new GlyphElement(doc, map);
		case "emoji": return new Token(doc, map);
		case "barcode": return new BarcodeElement(doc, map);
		}
		PropertyMap node = new PropertyMap(doc, map);
		// Unknown names keep their name as the type, so they are written back under the same tag.
		node.type = name;
		return node;
	}

	private static void addChildren(Document2 doc, ContentNode node, Element e) {
		List elements = e.elements();
		for (int i = 0; i < elements.size(); i++) {
			ContentNode child = createBox(doc, (Element) elements.get(i));
			// Parent links are set as the children are added, in the element's order.
			child.parent = node;
			node.children.add(child);
		}
	}
}
