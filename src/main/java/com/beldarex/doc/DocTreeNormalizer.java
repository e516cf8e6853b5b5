/*
 * Converts a document tree in place between placeholder text and field objects: normalize turns
 * each ${name} inside text runs into an InputElement, walking blocks and shapes recursively, and
 * flattenFields turns fields back into label text runs, walking only top-level blocks. Both
 * rebuild child lists, swap them in, and return the document they were given.
 */
package com.beldarex.doc;

import com.hg.util.TextFormat;

import java.util.ArrayList;
import java.util.List;

/**
 * 字段展开/还原、根级规范化
 * 将 ${fieldName} 展开为行内 InputElement
 */
public class DocTreeNormalizer {

	//根级规范化: 展开所有占位符
	public static Document2 normalize(Document2 doc) {
		for (int i = 0; i < doc.blocks.size(); i++) {
			expandPlaceholders((Block) doc.blocks.get(i));
		}
		for (int i = 0; i < doc.shapes.size(); i++) {
			normalizeNode((PropertyMap) doc.shapes.get(i));
		}
		return doc;
	}

	/**
	 * Block children are expanded; every other child must be a PropertyMap and is recursed into. A
	 * table cell's children come from syncInner() rather than its own list.
	 */
	private static PropertyMap normalizeNode(PropertyMap container) {
		ArrayList<Object> children = container.children;
		if (container instanceof TableCell) {
			TableCell cell = (TableCell) container;
			children = cell.syncInner().children;
		}
		for (int i = 0; i < children.size(); i++) {
			if (children.get(i) instanceof Block) {
				expandPlaceholders((Block) children.get(i));
			} else {
				normalizeNode((PropertyMap) children.get(i));
			}
		}
		// A cell whose only child is a paragraph holding only one field becomes that field: the
		// field is set as the cell's inner object and the cell's own string is cleared.
		if (container instanceof TableCell && children.size() == 1
				&& children.get(0) instanceof Block) {
			Block para = (Block) children.get(0);
			if (para.children.size() == 1 && para.children.get(0) instanceof InputElement) {
				((TableCell) container).setInner((InputElement) para.children.get(0));
				((TableCell) container).syncInner().line = "11110000";
				container.setString("");
			}
		}
		return container;
	}

	/**
	 * A new list is built because one run can expand into several children; children that are
	 * neither TextRun nor PropertyMap are not carried over, and containers keep their position.
	 */
	private static void expandPlaceholders(Block block) {
		ArrayList<Object> newChildren = new ArrayList<Object>();
		for (int i = 0; i < block.children.size(); i++) {
			if (block.children.get(i) instanceof TextRun) {
				expandTextRun((TextRun) block.children.get(i), newChildren);
			} else if (block.children.get(i) instanceof PropertyMap) {
				newChildren.add(normalizeNode((PropertyMap) block.children.get(i)));
			}
		}
		block.children = newChildren;
	}

	/**
	 * Example: 'Due ${payDate}' gives a TextRun 'Due ' copying this run's formatting, then a field
	 * named payDate of input type date, with this run's font and a height of font size plus 10
	 * (size 12 gives 22). Runs without '${' are kept as the same object.
	 */
	private static void expandTextRun(TextRun text, ArrayList<Object> newChildren) {
		String txt = text.getText();
		if (txt.indexOf("${") >= 0) {
			List segments = splitPlaceholders(txt);
			for (int i = 0; i < segments.size(); i++) {
				String seg = (String) segments.get(i);
				// Only a complete ${...} becomes a field; a segment starting with '${\' stays
				// text.
				if (seg.startsWith("${") && !seg.startsWith("${\\") && seg.endsWith("}")) {
					InputElement input = new InputElement(text.document);
					input.name = seg.substring(2, seg.length() - 1);
					input.updateFontAttribute("name", text.fontName);
					input.updateFontAttribute("size", String.valueOf(text.fontSize));
					input.height = text.fontSize + 10;
					input.font = "underline";
					input.tarType = "rect";
					if (input.name.toLowerCase().endsWith("date") || input.name.endsWith("日期")) {
						input.inputType = "date";
					}
					if (text.color != null) {
						input.updateFontAttribute("color", TextFormat.format(text.color));
					}
					newChildren.add(input);
				} else {
					newChildren.add(new TextRun(text, seg));
				}
			}
		} else {
			newChildren.add(text);
		}
	}

	/**
	 * Example 'a${x}b' gives 'a', '${x}', 'b'. A token ends at the first '}', and a '${' with no
	 * later '}' stays plain text; empty input gives an empty list.
	 */
	private static List splitPlaceholders(String str) {
		ArrayList<String> segments = new ArrayList<String>();
		StringBuffer curStr = new StringBuffer();
		for (int i = 0; i < str.length(); i++) {
			char ch = str.charAt(i);
			if (ch == '$' && i + 1 < str.length() && str.charAt(i + 1) == '{') {
				//查找闭合的 '}'，整个 ${...} 作为单独片段
				int end = i + 2;
				while (end < str.length()) {
					if (str.charAt(end) != '}') {
						end++;
						continue;
					}
					if (curStr.length() > 0) {
						segments.add(curStr.toString());
						curStr.setLength(0);
					}
					segments.add(str.substring(i, end + 1));
					i = end;
					break;
				}
				if (end < str.length()) {
					continue;
				}
			}
			curStr.append(ch);
		}
		if (curStr.length() > 0) {
			segments.add(curStr.toString());
		}
		return segments;
	}

	//字段还原: 替换所有 InputElement
	public static Document2 flattenFields(Document2 doc) {
		for (int i = 0; i < doc.blocks.size(); i++) {
			flattenParagraph((Block) doc.blocks.get(i));
		}
		return doc;
	}

	/**
	 * Each field is replaced by the TextRun from createLabelElement; containers are processed in
	 * place and kept; anything else is copied over unchanged.
	 */
	private static void flattenParagraph(Block block) {
		ArrayList<Object> newChildren = new ArrayList<Object>();
		for (int i = 0; i < block.children.size(); i++) {
			if (block.children.get(i) instanceof InputElement) {
				InputElement input = (InputElement) block.children.get(i);
				TextRun run = input.createLabelElement();
				newChildren.add(run);
			} else if (block.children.get(i) instanceof PropertyMap) {
				newChildren.add(wrapFieldRuns((PropertyMap) block.children.get(i)));
			} else {
				newChildren.add(block.children.get(i));
			}
		}
		block.children = newChildren;
	}

	/**
	 * For a TableBox, each cell whose inner object is a field gets a new TableCell inner built
	 * from its own map, and one paragraph holding the field's label becomes its only child, so the
	 * cell holds text again.
	 */
	private static PropertyMap wrapFieldRuns(PropertyMap container) {
		for (int i = 0; i < container.children.size(); i++) {
			if (container.children.get(i) instanceof Block) {
				flattenParagraph((Block) container.children.get(i));
			} else if (container instanceof TableBox && container.children.get(i) instanceof TableCell) {
				TableCell cell = (TableCell) container.children.get(i);
				if (cell.syncInner() instanceof InputElement) {
					InputElement input = (InputElement) cell.syncInner();
					cell.setInner(new TableCell(cell.document, cell.toMap()));
					Block para = new Block(cell.document);
					para.children.add(input.createLabelElement());
					cell.children.clear();
					cell.children.add(para);
				}
			}
		}
		return container;
	}
}
