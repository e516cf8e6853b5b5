/*
 * Holds a document's content, layers, properties, parameters and page layout, and answers the name
 * lookups of a run. A run passes its parameter values to setParams and may load xdata with
 * loadXData. getVariable, getFieldValue and lookupValue then resolve names in order: run values,
 * parameters, then the last entry of currentRows, then the entries of scopes from last to first.
 * Parameters resolve first from paramValues and only then from the params list, so a value given
 * to the run overrides a parameter's own value. The page layout keeps a reference back to this
 * document, which is set both in the constructor and by setPageLayout; thumbnails and covers paint
 * page 0 through a fresh DocPrep.
 */
package com.beldarex.doc;

import com.hg.sql.SqlSession;
import com.hg.util.HgException;
import com.hg.util.IndexUtil;
import com.hg.util.StringUtil;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.dom4j.Attribute;
import org.dom4j.Element;
import org.dom4j.InvalidXPathException;
import org.dom4j.Node;

/**
 * A document: its paragraphs (blocks) and floating elements (shapes) in the flow of the pages,
 * the back, front and body layers shown on every page, its properties (title, author ...), its
 * parameters and its page layout.
 */
public class Document2 {
	/** Paragraphs, Block. */
	public ArrayList blocks = new ArrayList();
	/** Floating elements, PropertyMap. */
	public ArrayList shapes = new ArrayList();
	/** Layers behind and in front of the content, and the page body, on every page. */
	public PropertyMap back;
	public PropertyMap front;
	public PropertyMap body;
	/** Document properties: title, author, createDate, view ... */
	public HashMap properties = new HashMap();
	/** Parameters, OptionItem. */
	public ArrayList params = new ArrayList();
	/** XML data and where it comes from. */
	public org.dom4j.Document xdata;
	public String xdataUrl = "";
	/** Where the document was opened from. */
	public String source = "";
	/** Headings of the laid out pages, OutlineNode. */
	public ArrayList outline = new ArrayList();
	/** Scale of the output, 1 for pixels. */
	public double scale = 1;
	public int pageCount;
	/** Page being painted, from 1, and the heading above it. */
	public int pageNo;
	public String heading = "";
	public boolean runInput;
	public boolean hasCalls;
	/** A run that fills the inputs in: they are turned into the elements they name (InputElement.createElement). */
	public boolean formMode;
	public ArrayList currentRows = new ArrayList();
	/** The name the editor shows while the document is open in it, e.g. a sub-document's; "" for its own name. */
	public String caption = "";
	/** Values set by the document functions while the document runs (DOC_SET), by name. */
	public HashMap variables = new HashMap();
	/** The nodes being run, innermost last: names in template tags are looked up on them too (a loop's "i"). */
	public ArrayList scopes = new ArrayList();
	/** The layout engine of an export or print under way, which collects the areas of the page painted. */
	public DocPrep prep;
	private PageLayout pageLayout;
	private String type = "";
	/** Parameter values of a run, by key. */
	private HashMap paramValues = new HashMap();

	/**
	 * The layout and the three layers are created with this document as owner, so they exist
	 * before any content is loaded.
	 */
	public Document2() {
		pageLayout = new PageLayout(this);
		back = newLayer("back");
		front = newLayer("front");
		body = newLayer("body");
	}

	private PropertyMap newLayer(String name) {
		PropertyMap layer = new PropertyMap(this);
		layer.name = name;
		layer.line = "00000000";
		return layer;
	}

	public PageLayout getPageLayout() {
		return pageLayout;
	}

	/**
	 * The layout is pointed back at this document, so a layout taken from another document then
	 * refers to this one instead.
	 */
	public void setPageLayout(PageLayout layout) {
		pageLayout = layout;
		layout.document = this;
	}

	/** "page", "web", "table" ... */
	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getProperty(String key) {
		return getProperty(key, "");
	}

	public String getProperty(String key, String def) {
		return StringUtil.getString(properties, key, def);
	}

	public int getInt(String key, int def) {
		return StringUtil.getInt(properties, key, def);
	}

	public boolean isPrintBack() {
		return StringUtil.getBoolean(properties, "printBack", false);
	}

	/**
	 * False in form mode, where the inputs stand for the elements they turn into: a PDF then
	 * draws those elements in their places, with no links or tips.
	 */
	public boolean isInteractive() {
		return !formMode;
	}

	/** The title, else the file name of the source. */
	public String getName() {
		String name = getProperty("title");
		if (name.length() == 0) {
			// The name is cut after the last '/' or '\', whichever comes later, and the last
			// extension is dropped: "C:\docs\report.v2.xml" gives "report.v2". A name such as
			// ".hidden" keeps its dot, because a dot at index 0 is not treated as an extension.
			name = source.substring(Math.max(source.lastIndexOf('/'), source.lastIndexOf('\\')) + 1);
			if (name.lastIndexOf('.') > 0)
				name = name.substring(0, name.lastIndexOf('.'));
		}
		return name;
	}

	/** The location the source is in, ending with "/"; "" when it has none. */
	public String getBaseUrl() {
		// For example, "a/b/c.xml" gives "a/b/", and a bare "c.xml" gives "".
		int pos = Math.max(source.lastIndexOf('/'), source.lastIndexOf('\\'));
		return pos < 0 ? "" : source.substring(0, pos + 1);
	}

	public Info getInfo() {
		return new Info();
	}

	/** The value of a parameter: given to the run, else the parameter's own value, else def. */
	public String getParam(String key, String def) {
		// containsKey is used rather than a null check, so any key given to the run takes
		// precedence, whatever its value. This lookup is case-sensitive, unlike lookupValue.
		if (paramValues.containsKey(key))
			return IndexUtil.toStr(paramValues.get(key));
		OptionItem item = findParam(key);
		return item != null ? item.value : def;
	}

	public void setParam(String key, String value) {
		paramValues.put(key, value);
	}

	/** The parameter values of a run; the values an earlier run set (DOC_SET) are dropped. */
	public void setParams(Map values) {
		// The map is copied, so later changes to the caller's map do not reach the run. The
		// variables are cleared because DOC_SET values belong to a single run.
		paramValues = new HashMap(values);
		variables.clear();
	}

	private OptionItem findParam(String key) {
		// Matching is exact and case-sensitive; with duplicate keys, the first parameter in the
		// list wins.
		for (int i = 0; i < params.size(); i++)
			if (((OptionItem) params.get(i)).key.equals(key))
				return (OptionItem) params.get(i);
		return null;
	}

	/**
	 * Loads xdata from xdataUrl: a file or URL (relative to the document's folder), or the data
	 * itself; XML, JSON or CSV by the text's first character. An empty URL keeps the xdata there is.
	 */
	public void loadXData(com.hg.sql.SqlSession context) throws Exception {
		String url = xdataUrl.trim();
		if (url.length() == 0)
			return;
		String text = url;
		// Text that starts with '<', '{' or '[' is the data itself; anything else is read as a
		// location, resolved against the document's source.
		if (!url.startsWith("<") && !url.startsWith("{") && !url.startsWith("[")) {
			java.io.InputStream in = new com.hg.util.UrlResource(com.hg.util.UrlResource.resolve(url, "", "", source)).getInputStream();
			try {
				// The text is trimmed, so a file with leading blank lines is still recognised by
				// its first real character.
				text = new String(in.readAllBytes(), "UTF-8").trim();
			} finally {
				in.close();
			}
		}
		// The format is chosen by the first character; anything that is not XML or JSON, an empty
		// file included, goes to the CSV parser.
		if (text.startsWith("<"))
			xdata = com.hg.util.XmlUtil.parseText(text);
		else if (text.startsWith("{"))
			xdata = com.hg.util.XmlUtil.fromObj(com.hg.util.JsonUtil.parse(text));
		else if (text.startsWith("["))
			xdata = com.hg.util.XmlUtil.fromObj(com.hg.util.JsonUtil.parseList(text));
		else
			xdata = com.hg.util.XmlUtil.fromCsv(text);
	}

	/** After params changed: a run value of a removed parameter is dropped. */
	public void paramsChanged() {
		// Keys are removed through the iterator, so the map can shrink while it is walked without
		// a ConcurrentModificationException.
		for (Iterator it = paramValues.keySet().iterator(); it.hasNext();)
			if (findParam((String) it.next()) == null)
				it.remove();
	}

	public int toPixels(double value) {
		// Rounds to the nearest pixel: with scale 2, a value of 10.4 gives 20.8 and then 21.
		return (int) Math.round(value * scale);
	}

	/** The first page drawn at most 320 pixels wide and high. */
	public BufferedImage getThumbnail() {
		DocPrep first = new DocPrep(this, true);
		// The longest side is scaled down to 320 and small pages are never enlarged: a 1280×640
		// page gives s = 0.25 and a 320×160 image, while a 200×300 page stays at s = 1. The inner
		// Math.max keeps a zero-sized layout from dividing by zero.
		double s = Math.min(1, 320.0 / Math.max(1, Math.max(pageLayout.width, pageLayout.height)));
		// Both sides are kept at least 1 pixel, because BufferedImage rejects a zero width or
		// height.
		BufferedImage image = new BufferedImage(Math.max(1, (int) (pageLayout.width * s)),
				Math.max(1, (int) (pageLayout.height * s)), BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, image.getWidth(), image.getHeight());
		// Scaling comes after the white fill, so the fill covers the whole image and only the page
		// painting is scaled.
		g.scale(s, s);
		first.paintPage(g, 0);
		g.dispose();
		return image;
	}

	/** The first page as a picture on white: at its full size, else at most 320 pixels (getThumbnail). */
	public BufferedImage renderCover(boolean fullSize) {
		if (!fullSize)
			return getThumbnail();
		DocPrep first = new DocPrep(this, true);
		// This is the same painting as getThumbnail, at scale 1, with each side kept at least 1
		// pixel.
		BufferedImage image = new BufferedImage(Math.max(1, pageLayout.width), Math.max(1, pageLayout.height), BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, image.getWidth(), image.getHeight());
		first.paintPage(g, 0);
		g.dispose();
		return image;
	}

	/** The meta property "runInput": whether a run with xdata fills the inputs in by default. */
	public boolean isRunInputDefault() {
		return StringUtil.getBoolean(properties, "runInput", false);
	}

	/**
	 * The xdata node at path: from the root for "/...", else from the current row (the root when
	 * there is none); null when there is no xdata or no such node.
	 */
	public Node findXData(String path) {
		if (xdata == null || xdata.getRootElement() == null)
			return null;
		try {
			// A path starting with "/" is resolved from the document node. A relative path is
			// resolved from the root element when no row is current.
			if (path.startsWith("/") || currentRows.isEmpty())
				return (path.startsWith("/") ? (Node) xdata : xdata.getRootElement()).selectSingleNode(path);
			// Otherwise a relative path is resolved from the innermost current row, the last entry
			// of currentRows.
			return ((Element) currentRows.get(currentRows.size() - 1)).selectSingleNode(path);
		} catch (InvalidXPathException e) {
			// An invalid XPath gives null, like a missing node, so callers fall back to their
			// default.
			return null;
		}
	}

	/**
	 * The value of ${name} in a run: a value set in it (DOC_SET), a parameter, a field of the
	 * current xdata row or an xdata path ("/xdata/row/name", "@id"), a name the running nodes serve
	 * (innermost first); else def.
	 */
	public String getVariable(String name, String def) {
		// The lookup is case-sensitive; only lookupValue ignores case.
		Object value = findValue(name, false);
		return value == null ? def : IndexUtil.toStr(value);
	}

	/** The value given for the input field name: a parameter of the run, else that field of the current xdata row; else def. */
	public String getFieldValue(String name, String def) {
		// Only run values are consulted here, not the params list's own values. With no current
		// row, the result is def.
		if (paramValues.containsKey(name))
			return IndexUtil.toStr(paramValues.get(name));
		// With no current row, even an absolute path such as "/x/y" gives def, because xdataValue
		// is not called.
		Object value = currentRows.isEmpty() ? null : xdataValue(name, false);
		return value == null ? def : (String) value;
	}

	/**
	 * The value of a name in an expression, in up to three parts (the first in lower case):
	 * "param.x", "meta.x", "var.x" and "row.x[.y]" name a parameter, document property, run value
	 * or field of the current xdata row; "e.x" the attribute x of the element named e. One part is
	 * looked up as by getVariable. Case does not matter; an unknown name raises HgException.
	 */
	public Object lookupValue(SqlSession session, String name, String item, String sub) throws HgException {
		Object value = null;
		// With a single part, the name goes through the same chain as getVariable, but ignoring
		// case.
		if (item.length() == 0) {
			value = findValue(name, true);
		} else if (name.equals("param") || name.equals("p")) {
			value = findParam(item, true);
		} else if (name.equals("meta") || name.equals("m")) {
			// The key is matched through StringUtil.matchKey against the map's own keys before the
			// lookup.
			value = properties.get(StringUtil.matchKey(properties, item));
		} else if (name.equals("var") || name.equals("v")) {
			value = variables.get(StringUtil.matchKey(variables, item));
		} else if (name.equals("row")) {
			// The second and third parts are joined into a relative path: "row.addr.city" looks up
			// "addr/city" from the current row.
			value = xdataValue(sub.length() > 0 ? item + "/" + sub : item, true);
		} else {
			// Blocks are searched before shapes, each depth-first, so the first element with the
			// name wins.
			ContentNode node = findElement(name, blocks);
			if (node == null)
				node = findElement(name, shapes);
			if (node != null)
				value = node.getProperty(StringUtil.matchKey(node.toMap(), item));
		}
		// A name that is found but holds null raises the same error as an unknown name.
		if (value == null)
			throw new HgException("Unknown name: " + name + (item.length() > 0 ? "." + item : ""));
		return value;
	}

	private Object findValue(String name, boolean ignoreCase) {
		// When case is ignored, the stored key that matchKey returns is used, so "Total" can find
		// a value stored as "total".
		String key = ignoreCase ? StringUtil.matchKey(variables, name) : name;
		if (variables.containsKey(key))
			return variables.get(key);
		// Run values come first, then parameters, then the current row's fields, then the running
		// nodes.
		Object value = findParam(name, ignoreCase);
		if (value == null)
			value = xdataValue(name, ignoreCase);
		// A running node serves a name beyond its attributes (a loop's "i"), so an attribute of a
		// node in between (a paragraph's "heading") does not hide it.
		for (int i = scopes.size() - 1; i >= 0 && value == null; i--) {
			ContentNode node = (ContentNode) scopes.get(i);
			value = node.getProperty(name);
			// For example, a loop node whose getProperty("i") gives 3 but which has no attribute
			// "i" supplies 3. A paragraph whose attribute "heading" is "Intro" gives "Intro" from
			// both calls, so that value is dropped and the search goes on outward.
			if (value != null && value.equals(node.getAttribute(name)))
				value = null;
		}
		return value;
	}

	/** A parameter value: given to the run, else the parameter's own; null when there is none. */
	private Object findParam(String key, boolean ignoreCase) {
		// Run values are checked first; only then is the params list scanned, with the first
		// matching key winning.
		String k = ignoreCase ? StringUtil.matchKey(paramValues, key) : key;
		if (paramValues.containsKey(k))
			return paramValues.get(k);
		for (int i = 0; i < params.size(); i++) {
			OptionItem item = (OptionItem) params.get(i);
			if (ignoreCase ? item.key.equalsIgnoreCase(key) : item.key.equals(key))
				return item.value;
		}
		return null;
	}

	/** The text of an xdata path ("a/b", "/x/y", "@id"), or of the field (child or attribute) name of the current row. */
	private Object xdataValue(String name, boolean ignoreCase) {
		// A name with '/' or a leading '@' is taken as an XPath; any other name is a field of the
		// current row.
		if (name.indexOf('/') >= 0 || name.startsWith("@")) {
			Node node = findXData(name);
			// A case-sensitive lookup, or any path that is found, returns straight away; a missing
			// node then gives null.
			if (!ignoreCase || node != null)
				return node == null ? null : node.getText();
			// When case is ignored and XPath found nothing, the steps are walked from the current
			// row with case-insensitive names. With row <r><Addr><City>Rome</City></Addr></r>,
			// "addr/city" finds Addr and then City, giving "Rome".
			String[] steps = name.split("/");
			Object value = currentRows.isEmpty() ? null : field((Element) currentRows.get(currentRows.size() - 1), steps[0], true);
			// The walk stops as soon as a step gives an attribute's text or null, so later steps
			// are ignored.
			for (int i = 1; i < steps.length && value instanceof Element; i++)
				value = field((Element) value, steps[i], true);
			return value instanceof Element ? ((Element) value).getText() : value;
		}
		if (currentRows.isEmpty())
			return null;
		Object value = field((Element) currentRows.get(currentRows.size() - 1), name, ignoreCase);
		return value instanceof Element ? ((Element) value).getText() : value;
	}

	/** The child element name of e, else the text of its attribute name; null for neither. */
	private static Object field(Element e, String name, boolean ignoreCase) {
		// Child elements are searched before attributes, so a child and an attribute with the same
		// name give the child.
		for (Iterator it = e.elementIterator(); it.hasNext();) {
			Element child = (Element) it.next();
			if (ignoreCase ? child.getName().equalsIgnoreCase(name) : child.getName().equals(name))
				return child;
		}
		for (Iterator it = e.attributeIterator(); it.hasNext();) {
			Attribute a = (Attribute) it.next();
			if (ignoreCase ? a.getName().equalsIgnoreCase(name) : a.getName().equals(name))
				return a.getValue();
		}
		return null;
	}

	/**
	 * The search is depth-first in pre-order through children, with case-insensitive names.
	 */
	private static ContentNode findElement(String name, ArrayList nodes) {
		for (int i = 0; i < nodes.size(); i++) {
			ContentNode node = (ContentNode) nodes.get(i);
			if (node.name.equalsIgnoreCase(name))
				return node;
			ContentNode found = findElement(name, node.children);
			if (found != null)
				return found;
		}
		return null;
	}

	public int getPageNo() {
		return pageNo;
	}

	public int getPageCount() {
		return pageCount;
	}

	public String getHeading() {
		return heading;
	}

	/** The descriptive properties. */
	public class Info {
		public String getTitle() {
			return getProperty("title");
		}

		public String getAuthor() {
			return getProperty("author");
		}

		public String getSubject() {
			return getProperty("subject");
		}

		public String getDescription() {
			return getProperty("desc");
		}

		public String getOrganization() {
			return getProperty("org");
		}

		public String getPublisher() {
			return getProperty("publisher");
		}

		public String getAction() {
			return getProperty("action");
		}
	}
}
