/*
 * An XMLWriter that indents elements and drops the whitespace-only text nodes between child
 * elements, while the text of leaf elements is written as it stands.
 */
package com.hg.util;

import java.io.IOException;
import java.io.Writer;

import org.dom4j.Node;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;

/**
 * An XMLWriter for indented output that keeps text as it is but leaves out the whitespace-only
 * text between child elements, which the indentation replaces (so no padding goes after it
 * either: the format's padText is turned off).
 */
public class PrettyXmlWriter extends XMLWriter {

	public PrettyXmlWriter(Writer writer, OutputFormat format) {
		super(writer, format);
		// This changes the OutputFormat object the caller passed in, so the same format object
		// keeps padText off if it is used again elsewhere.
		format.setPadText(false);
	}

	protected void writeNodeText(Node node) throws IOException {
		// Text is skipped only when it is whitespace-only and its parent has child elements. A
		// leaf element's whitespace, such as "<a> </a>", is still written.
		if (node.getText().trim().length() == 0 && node.getParent() != null
				&& node.getParent().elements().size() > 0)
			return;
		super.writeNodeText(node);
	}
}
