/*
 * Holds one paragraph's format and children and turns its list prefix into display items. load and
 * toMap map the fields to fixed keys; getLeadingItems builds the prefix as a picture, keyword
 * nodes or a numbered text run, with prefixText formatting the text and listNumber counting the
 * preceding paragraphs of the same list.
 */
package com.beldarex.doc;

import com.hg.util.StringUtil;

import java.awt.Color;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * A paragraph: its children are text runs (TextRun) and elements placed in the text
 * (PropertyMap).
 */
public class Block extends ContentNode {
	/** left, center, right, justify; "" is the default (left). */
	public String align;
	public int leftIndent;
	public int rightIndent;
	/** Space between the lines, in pixels. */
	public int lineSpacing;
	/** 1 to 6 for a heading, 0 for body text. */
	public int headingLevel;
	public Color background;
	public boolean pageBreak;
	/** List prefix, e.g. "{1}." for numbers or "{t}" for a first line indent. */
	public String prefix;

	public Block(Document2 doc) {
		super(doc);
	}

	public Block(Document2 doc, HashMap map) {
		super(doc, map);
	}

	protected void initDefaults() {
		super.initDefaults();
		type = "para";
		align = "";
		prefix = "";
	}

	/**
	 * Keys differ from field names (leftIndent is "indent", headingLevel is "heading", pageBreak
	 * is "breakPage"); toMap writes the same keys, so a copy through createCopy round-trips.
	 */
	public void load(HashMap map) {
		super.load(map);
		align = StringUtil.getString(map, "align", align);
		leftIndent = StringUtil.getInt(map, "indent", leftIndent);
		rightIndent = StringUtil.getInt(map, "indentRight", rightIndent);
		lineSpacing = StringUtil.getInt(map, "lineSpacing", lineSpacing);
		headingLevel = StringUtil.getInt(map, "heading", headingLevel);
		background = getColor(map, "backColor", background);
		pageBreak = StringUtil.getBoolean(map, "breakPage", pageBreak);
		prefix = StringUtil.getString(map, "prefix", prefix);
	}

	public HashMap toMap() {
		HashMap map = super.toMap();
		map.put("align", align);
		map.put("indent", String.valueOf(leftIndent));
		map.put("indentRight", String.valueOf(rightIndent));
		map.put("lineSpacing", String.valueOf(lineSpacing));
		map.put("heading", String.valueOf(headingLevel));
		map.put("backColor", format(background));
		map.put("breakPage", String.valueOf(pageBreak));
		map.put("prefix", prefix);
		return map;
	}

	protected ContentNode createCopy(Document2 doc) {
		return new Block(doc, toMap());
	}

	/** A prefix of "{t}" indents the first line instead of showing anything. */
	public boolean isFirstLineIndent() {
		return prefix.equals("{t}");
	}

	/**
	 * What the prefix shows before the text: the picture of "img:path", the nodes of keyword
	 * markup ("<text ...>"), else a run of prefixText in the style of the first run, numbering the
	 * paragraph among those before it with the same prefix; nothing for no prefix or a first line
	 * indent.
	 */
	public ArrayList getLeadingItems() {
		ArrayList items = new ArrayList();
		if (prefix.length() == 0 || isFirstLineIndent())
			return items;
		if (prefix.startsWith("img:")) {
			ImageBox image = new ImageBox(document);
			image.src = prefix.substring(4);
			items.add(image);
		} else if (prefix.startsWith("<")) {
			try {
				items.add(KeywordBuilder.createBox(document, org.dom4j.DocumentHelper.parseText(prefix).getRootElement()));
			} catch (org.dom4j.DocumentException e) {
				// Markup that does not parse falls back to a plain run showing the prefix as
				// written.
				items.add(new TextRun(document));
				((TextRun) items.get(0)).text = prefix;
			}
		} else {
			TextRun run = children.size() > 0 && children.get(0) instanceof TextRun ? new TextRun((TextRun) children.get(0), prefix)
					: new TextRun(document);
			run.text = prefixText(prefix, listNumber());
			items.add(run);
		}
		// Each leading item gets this paragraph as parent, as the real children have, though it is
		// not added to children.
		for (int i = 0; i < items.size(); i++)
			((ContentNode) items.get(i)).parent = this;
		return items;
	}

	/** A text prefix as shown: its "{1}" (the first braces) is the number, and a space follows. */
	static String prefixText(String prefix, int number) {
		// E.g. "{1}." with number 3 gives "3. ", "({a})" with 2 gives "(2) ", and a prefix without
		// braces is kept and only gets the space.
		int brace = prefix.indexOf('{');
		int close = prefix.indexOf('}', brace);
		if (brace >= 0 && close > brace)
			prefix = prefix.substring(0, brace) + number + prefix.substring(close + 1);
		return prefix + " ";
	}

	/** 1 + the number of paragraphs right before this one, in its document's body or its parent, with the same prefix. */
	private int listNumber() {
		// Top-level paragraphs are found in document.blocks; one inside a container is looked up
		// in its parent's children, and one in neither list numbers 1.
		ArrayList siblings = document != null ? document.blocks : null;
		int i = siblings != null ? indexOf(siblings) : -1;
		if (i < 0 && parent != null) {
			siblings = parent.children;
			i = indexOf(siblings);
		}
		int number = 1;
		// Counts back only while the paragraphs are consecutive: for prefixes "{1}.", "{1}.", "•",
		// "{1}.", the last gets 1 and the second 2.
		while (--i >= 0 && siblings.get(i) instanceof Block && ((Block) siblings.get(i)).prefix.equals(prefix))
			number++;
		return number;
	}

	private int indexOf(ArrayList list) {
		for (int i = 0; i < list.size(); i++)
			if (list.get(i) == this)
				return i;
		return -1;
	}

	public Object clone() {
		return createCopy(document);
	}

	/** The first text run, added when the paragraph has none. */
	public TextRun newRun() {
		// Repeated calls return the same run, so callers can append text to it.
		for (int i = 0; i < children.size(); i++)
			if (children.get(i) instanceof TextRun)
				return (TextRun) children.get(i);
		TextRun run = new TextRun(document);
		run.parent = this;
		children.add(run);
		return run;
	}
}
