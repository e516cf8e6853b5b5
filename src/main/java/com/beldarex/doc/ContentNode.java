/*
 * Base node of the document tree, which pairs typed fields with a map of extra attributes. toMap
 * and load convert between the two, and setAttribute routes each key to a field or the map. A run
 * walks the tree: evaluate tests isActive, execute copies the node into the output document, then
 * setupBody interpolates attributes and runBody evaluates the children. The shared document.scopes
 * stack is pushed and popped around each step.
 */
package com.beldarex.doc;

import com.hg.sql.SqlSession;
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
	/**
	 * Raw list; findBox skips non-ContentNode entries, while copyNode rejects them.
	 */
	public ArrayList children = new ArrayList();
	/** Attributes without a field of their own. */
	public HashMap attributes = new HashMap();

	public ContentNode(Document2 doc) {
		document = doc;
		initDefaults();
	}

	public ContentNode(Document2 doc, HashMap map) {
		// Fields are loaded from map first, and leftover keys are then compared against toMap.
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
		// Fields are written after the extra attributes, so a field's value wins over a same-named
		// entry.
		HashMap map = new HashMap(attributes);
		map.put("name", name);
		return map;
	}

	public Object getAttribute(String key) {
		// The whole map is rebuilt on every call.
		return toMap().get(key);
	}

	/** Sets one attribute: the field of that name, else an entry of attributes. */
	public void setAttribute(String key, Object value) {
		// A Color becomes its text form, and other non-strings use String.valueOf, so 5 becomes
		// "5".
		if (value instanceof Color)
			value = TextFormat.format((Color) value);
		else if (value != null && !(value instanceof String))
			value = String.valueOf(value);
		// A key goes to a field only when toMap knows it and attributes does not; a null is stored
		// as "" in a field but as null in the map.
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

	/** Whether the node shows in the output of a run; a box has its visible condition. */
	public boolean isActive(SqlSession session) throws HgException {
		return true;
	}

	/**
	 * The node in the output of a run: the node run (execute) when it is active, else null, so it
	 * is left out. The dynamic kinds (loops, switch, call) give other nodes.
	 */
	public ContentNode evaluate(SqlSession session) throws HgException {
		return isActive(session) ? execute(session) : null;
	}

	/**
	 * Runs the node: a copy of it in the output document of the run, with the template tags in its
	 * attributes worked out and its children evaluated.
	 */
	public ContentNode execute(SqlSession session) throws HgException {
		// The copy belongs to the parent document of the run. type is set here because createCopy
		// here builds a ContentNode, whose type starts as "".
		ContentNode copy = createCopy(DocContext.getParentDocument(session));
		copy.type = type;
		// Attributes are resolved before the children run, and each step pushes this node on the
		// scope stack.
		setupBody(session, copy);
		runBody(session, copy);
		return copy;
	}

	/** Works out the template tags (${...}, {%...%}) in the attributes of node, made from this node, with this node in scope. */
	protected void setupBody(SqlSession session, ContentNode node) throws HgException {
		// The finally pops the same entry even when interpolation throws, which keeps the stack
		// balanced for enclosing nodes.
		document.scopes.add(this);
		try {
			HashMap map = node.toMap();
			for (Iterator it = map.keySet().iterator(); it.hasNext();) {
				Object key = it.next();
				// Only string values that hold a template tag are rewritten.
				if (map.get(key) instanceof String && DocRunner.hasTemplateTag((String) map.get(key)))
					node.setAttribute((String) key, DocRunner.interpolate(session, (String) map.get(key)));
			}
		} finally {
			document.scopes.remove(document.scopes.size() - 1);
		}
	}

	/**
	 * Adds the children, evaluated with this node in scope, to the children of node; a child left out adds
	 * nothing, and a paragraph made for a paragraph adds its contents.
	 */
	protected void runBody(SqlSession session, ContentNode node) throws HgException {
		document.scopes.add(this);
		try {
			for (int i = 0; i < children.size(); i++) {
				// run pushes the child as well, so the child sits in scope above this node.
				ContentNode child = run(session, (ContentNode) children.get(i), node);
				// An input in a paragraph that turns into runs (a check or radio) joins the paragraph;
				// a run outside a paragraph (a hidden input's) adds nothing.
				if (child instanceof Block && node instanceof Block) {
					for (int j = 0; j < child.children.size(); j++)
						((ContentNode) child.children.get(j)).parent = node;
					node.children.addAll(child.children);
				} else if (child != null && (node instanceof Block || !(child instanceof TextRun))) {
					child.parent = node;
					node.children.add(child);
				}
			}
		} finally {
			document.scopes.remove(document.scopes.size() - 1);
		}
	}

	/**
	 * child evaluated for the output, into node, with child in scope: in a run that fills the inputs
	 * in, an input turns into the element it names; a dictionary looks its words up.
	 */
	static ContentNode run(SqlSession session, ContentNode child, ContentNode node) throws HgException {
		ArrayList scopes = child.document.scopes;
		scopes.add(child);
		try {
			ContentNode result = child.evaluate(session);
			// Inputs are replaced only in form mode or input runs; the flag tells createElement
			// whether the target is outside a paragraph.
			if (result instanceof InputElement && (child.document.formMode || child.document.runInput))
				result = InputElement.createElement(child.document, (InputElement) result, !(node instanceof Block));
			else if (result instanceof DictElement)
				((DictElement) result).resolveFieldValues();
			return result;
		} finally {
			scopes.remove(scopes.size() - 1);
		}
	}

	/** Makes doc the document of the node and of its descendants. */
	public void bindDocument(Document2 doc) {
		document = doc;
		for (int i = 0; i < children.size(); i++)
			((ContentNode) children.get(i)).bindDocument(doc);
	}

	/** A node of the same kind with the same attributes, without children, in doc. */
	protected ContentNode createCopy(Document2 doc) {
		// The copy comes from toMap, so extra attributes come along, but children and type do not.
		return new ContentNode(doc, toMap());
	}

	public Object clone() {
		// The clone has no children.
		return createCopy(document);
	}

	/** A deep copy of node, children included, owned by doc. */
	public static ContentNode copyNode(Document2 doc, ContentNode node) throws HgException {
		ContentNode copy = node.createCopy(doc);
		copy.type = node.type;
		// Clearing makes sure only the deep copies made below become children, whatever createCopy
		// produced.
		copy.children.clear();
		for (int i = 0; i < node.children.size(); i++) {
			Object child = node.children.get(i);
			// A non-node child ends the copy with an HgException.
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
			// Each child is tested before its own descendants, and an earlier sibling's subtree is
			// searched before a later sibling.
			ContentNode found = name.equals(child.name) ? child : child.findBox(name);
			if (found != null)
				return found;
		}
		return null;
	}

	/** The text of the children, one after the other. */
	public String toString() {
		// A node without children gives "".
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < children.size(); i++)
			sb.append(children.get(i));
		return sb.toString();
	}

	protected static Color getColor(HashMap map, String key, Color def) {
		// def is used only when the key is absent; a present key is always parsed.
		return map.containsKey(key) ? TextFormat.toColor(StringUtil.getString(map, key), null) : def;
	}

	protected static String format(Color c) {
		return TextFormat.format(c);
	}
}
