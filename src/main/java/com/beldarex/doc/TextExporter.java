/*
 * Writes an element's text by walking its children. Each Block starts a new line and gives its
 * text runs and inline elements in order, and each other element child also starts a line. element
 * prints the optional [type name] tag. It then recurses into an element that has a body or floats,
 * else it uses the element's toString.
 */
package com.beldarex.doc;

/**
 * The text of an element: its paragraphs, one a line, and the text of the elements in them and
 * floating in it; with attributes each element's text follows its kind and name in brackets.
 */
public class TextExporter {

	public static String export(PropertyMap box, boolean withAttributes) {
		StringBuffer sb = new StringBuffer();
		append(sb, box, withAttributes);
		return sb.toString();
	}

	private static void append(StringBuffer sb, PropertyMap box, boolean withAttributes) {
		for (int i = 0; i < box.children.size(); i++) {
			Object child = box.children.get(i);
			if (child instanceof Block) {
				// No break before the first line, so the text never starts with a newline.
				if (sb.length() > 0)
					sb.append('\n');
				Block block = (Block) child;
				for (int j = 0; j < block.children.size(); j++) {
					Object item = block.children.get(j);
					if (item instanceof TextRun)
						sb.append(((TextRun) item).text);
					else if (item instanceof PropertyMap)
						element(sb, (PropertyMap) item, withAttributes);
				}
			} else if (child instanceof PropertyMap) {
				if (sb.length() > 0)
					sb.append('\n');
				element(sb, (PropertyMap) child, withAttributes);
			}
		}
	}

	private static void element(StringBuffer sb, PropertyMap box, boolean withAttributes) {
		if (withAttributes)
			sb.append('[').append(box.type).append(box.name.length() > 0 ? " " + box.name : "").append(']');
		if (box.getBody().size() > 0 || box.getFloats().size() > 0)
			append(sb, box, withAttributes);
		else
			sb.append(box.toString());
	}
}
