/*
 * Holds a document's page size, margins and first page number as plain pixel fields with A4
 * defaults. load and toMap use the same seven keys, so a map written by toMap reads back into the
 * same values. getWidth and getHeight pass the size through the owning document's toPixels when
 * there is one, while the content and margin getters work on the raw fields.
 */
package com.beldarex.doc;

import com.hg.util.StringUtil;

import java.util.HashMap;

/**
 * The page setup of a document: paper size and margins in pixels at 96 per inch (A4 is 794 x
 * 1123), landscape when wider than high, and the number of the first page.
 */
public class PageLayout {
	/**
	 * May be null, in which case getWidth and getHeight return the raw size.
	 */
	public Document2 document;
	public int width = 794;
	public int height = 1123;
	public int leftMargin = 96;
	public int topMargin = 96;
	public int rightMargin = 96;
	public int bottomMargin = 96;
	/** Number shown on the first page; 0 shows no page numbers. */
	public int pageNumber = 1;

	public PageLayout(Document2 doc) {
		document = doc;
	}

	/** A page of the size "width*height", e.g. "800*600". */
	public PageLayout(Document2 doc, String size) {
		this(doc);
		// Without a '*' after at least one character, as in "800" or "*600", the defaults of 794 x
		// 1123 stay; a part that is not a number makes parseInt throw.
		int pos = size.indexOf('*');
		if (pos > 0) {
			width = Integer.parseInt(size.substring(0, pos).trim());
			height = Integer.parseInt(size.substring(pos + 1).trim());
		}
	}

	public void load(HashMap map) {
		// Each field is looked up under its own name, the same key toMap writes, with its current
		// value passed as the last argument.
		width = StringUtil.getInt(map, "width", width);
		height = StringUtil.getInt(map, "height", height);
		leftMargin = StringUtil.getInt(map, "leftMargin", leftMargin);
		topMargin = StringUtil.getInt(map, "topMargin", topMargin);
		rightMargin = StringUtil.getInt(map, "rightMargin", rightMargin);
		bottomMargin = StringUtil.getInt(map, "bottomMargin", bottomMargin);
		pageNumber = StringUtil.getInt(map, "pageNumber", pageNumber);
	}

	public HashMap toMap() {
		HashMap map = new HashMap();
		map.put("width", String.valueOf(width));
		map.put("height", String.valueOf(height));
		map.put("leftMargin", String.valueOf(leftMargin));
		map.put("topMargin", String.valueOf(topMargin));
		map.put("rightMargin", String.valueOf(rightMargin));
		map.put("bottomMargin", String.valueOf(bottomMargin));
		map.put("pageNumber", String.valueOf(pageNumber));
		return map;
	}

	/** Page width at the document's scale. */
	public int getWidth() {
		return document == null ? width : document.toPixels(width);
	}

	public int getHeight() {
		return document == null ? height : document.toPixels(height);
	}

	public int getPixelWidth() {
		return width;
	}

	public int getPixelHeight() {
		return height;
	}

	/** Width between the left and right margins. */
	public int getContentWidth() {
		// Uses the raw width, so with the defaults this is 794 - 96 - 96 = 602; margins wider than
		// the page give a negative value.
		return width - leftMargin - rightMargin;
	}

	public int getContentHeight() {
		// With the defaults this is 1123 - 96 - 96 = 931.
		return height - topMargin - bottomMargin;
	}

	public int getLeftMargin() {
		return leftMargin;
	}

	public int getTopMargin() {
		return topMargin;
	}

	public int getRightMargin() {
		return rightMargin;
	}

	public int getBottomMargin() {
		return bottomMargin;
	}

	/** The bottom margin, where page numbers go. */
	public int getMargin() {
		return bottomMargin;
	}

	/** Sets all four margins. */
	public void setMargin(int margin) {
		// PptReader passes 0 here so that a slide fills the whole page.
		leftMargin = margin;
		topMargin = margin;
		rightMargin = margin;
		bottomMargin = margin;
	}

	public void setPageNumber(int number) {
		pageNumber = number;
	}
}
