/*
 * Repeats its content once for each value of a loop index. evaluate builds a group PropertyMap,
 * then a pass PropertyMap for each index value; each pass is set up, run, laid out and added to
 * the group. While a pass runs, getProperty answers "i" with the current value, so the content can
 * read it. The group's final size becomes the element's total size.
 */
package com.beldarex.doc;

import com.hg.sql.SqlSession;
import com.hg.util.HgException;
import com.hg.util.IndexUtil;

import java.util.HashMap;

/**
 * A for loop element: its content is repeated for each value of the index "i".
 */
public class ForBox extends LoopElement {
	public ForBox(Document2 doc) {
		super(doc);
	}

	public ForBox(Document2 doc, HashMap map) {
		super(doc, map);
	}

	protected void initDefaults() {
		super.initDefaults();
		type = "for";
	}

	/** The value of "i" in the pass running. */
	private long value;

	/**
	 * A group of passes of the content, one for each value of "i" from the attribute "from" to "to"
	 * (both 1 by default) by "step" (1), laid out as a loop's passes; doc.maxLoop bounds them.
	 */
	public ContentNode evaluate(SqlSession session) throws HgException {
		if (!isActive(session))
			return null;
		Document2 output = DocContext.getParentDocument(session);
		// index stays 0 while the group itself is set up; the passes count it from 1.
		index = 0;
		PropertyMap group = new PropertyMap(output, toMap());
		setupBody(session, group);
		long from = IndexUtil.toInt(group.attributes.get("from"), 1);
		long to = IndexUtil.toInt(group.attributes.get("to"), 1);
		long step = IndexUtil.toInt(group.attributes.get("step"), 1);
		int count = 0;
		// Counts up while value ≤ to for a positive step, and down while value ≥ to otherwise.
		// From 1 to 3 gives 1, 2, 3; from 5 to 1 by -2 gives 5, 3, 1; from 3 to 1 by 1 gives no
		// pass.
		for (value = from; step > 0 ? value <= to : value >= to; value += step) {
			index = count + 1;
			PropertyMap pass = new PropertyMap(output, toMap());
			// Passes are named after the element plus their count, as name_1, name_2.
			pass.name = name + "_" + index;
			setupBody(session, pass);
			runBody(session, pass);
			pass.layout();
			group.children.add(pass);
			DocRunner.checkLoopLimit(count++);
		}
		group.layout();
		totalHeight = group.height;
		totalWidth = group.width;
		return group;
	}

	protected Object getProperty(String name) {
		// After a loop, value holds the first value that failed the loop test, or from when no
		// pass ran.
		return name.equals("i") ? Long.valueOf(value) : super.getProperty(name);
	}

	protected ContentNode createCopy(Document2 doc) {
		return new ForBox(doc, toMap());
	}
}
