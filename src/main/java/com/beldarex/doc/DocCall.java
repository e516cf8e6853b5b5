/*
 * Expands a call element in two steps. evaluate copies the call unchanged into the output document
 * and flags that document as having calls. Later, execute builds the content from that document's
 * heading outline, running the call's body once per heading. While the body runs, getProperty
 * answers "index" and "heading" from the fields set for the current heading.
 */
package com.beldarex.doc;

import com.hg.sql.SqlSession;
import com.hg.util.HgException;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * A call element, such as a table of contents: its content is built when the document runs.
 */
public class DocCall extends PropertyMap {
	public DocCall(Document2 doc) {
		super(doc);
	}

	public DocCall(Document2 doc, HashMap map) {
		super(doc, map);
	}

	protected void initDefaults() {
		super.initDefaults();
		type = "call";
	}

	/** The heading the expansion is at: its number from 1, "${index}", and text, "${heading}". */
	private int index;
	private String heading = "";

	/** In a run the call is kept as it is, to be expanded once the output is laid out (DocRunner.runBlocks). */
	public ContentNode evaluate(SqlSession session) throws HgException {
		// An inactive call adds nothing to the output.
		if (!isActive(session))
			return null;
		Document2 output = DocContext.getParentDocument(session);
		output.hasCalls = true;
		return copyNode(output, this);
	}

	/**
	 * The expansion over the headings of the laid out document: a box of the call's size holding,
	 * one under another, a box of its content for each heading. A heading paragraph without a name
	 * is named "_H_" and its number, the target of href "#_H_${index}".
	 */
	public ContentNode execute(SqlSession session) throws HgException {
		Document2 doc = DocContext.getDocument(session);
		ArrayList headings = new ArrayList();
		FunctionResolver.addHeadings(doc.outline, headings);
		PropertyMap box = new PropertyMap(doc, toMap());
		// The outer box keeps the call's properties but drops its link. Its height starts at 0 and
		// grows by each heading's line.
		box.href = "";
		box.height = 0;
		for (int i = 0; i < headings.size(); i++) {
			OutlineNode node = (OutlineNode) headings.get(i);
			// These are fields rather than locals so that getProperty can read them while the body
			// runs. After the loop they keep the last heading's values.
			index = i + 1;
			heading = node.getLabelText();
			if (node.label.name.length() == 0)
				node.label.name = "_H_" + index;
			PropertyMap line = new PropertyMap(doc, toMap());
			line.left = 0;
			// Each line starts where the one before it ended. For example, line heights 20, 30 and
			// 20 give tops 0, 20 and 50, and a box 70 high.
			line.top = box.height;
			line.sizeMode = "autoheight";
			setupBody(session, line);
			runBody(session, line);
			line.layout();
			line.parent = box;
			box.children.add(line);
			box.height += line.height;
		}
		PropertyMap result = new PropertyMap(doc);
		result.children.add(box);
		return result;
	}

	protected Object getProperty(String name) {
		if (name.equals("index"))
			return Long.valueOf(index);
		return name.equals("heading") ? heading : super.getProperty(name);
	}

	protected ContentNode createCopy(Document2 doc) {
		return new DocCall(doc, toMap());
	}
}
