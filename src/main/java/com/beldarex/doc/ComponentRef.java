/*
 * A named, paged map area that ties a shape to an input element and can list its child areas as a
 * table.
 */
package com.beldarex.doc;

import com.hg.swing.MapArea;
import com.hg.util.RowSetUtil;

import java.awt.Shape;
import java.util.List;
import java.util.Map;

public class ComponentRef extends MapArea {
	public String value;
	public Map attributes;
	public List children;
	public InputElement owner;
	/** The input type of the owner: "text", "check" ... */
	public String type;

	public ComponentRef(String name, Shape shape, int page) {
		super(name, shape, page);
	}

	/**
	 * Builds a header row "name", "width" and then one row per child, holding the child's text and
	 * the whole-pixel width of its shape bounds. The rows are joined by RowSetUtil. Children must
	 * be ComponentRef, and the method returns an empty string when there are none.
	 */
	public String toTableString() {
		if (children != null) {
			String[][] data = new String[children.size() + 1][2];
			data[0][0] = "name";
			data[0][1] = "width";

			for (int i = 0; i < children.size(); i++) {
				ComponentRef ref = (ComponentRef) children.get(i);
				data[i + 1][0] = ref.text;
				data[i + 1][1] = String.valueOf(ref.shape.getBounds().width);
			}

			return RowSetUtil.arrayToString(data);
		}
		return "";
	}
}
