package com.beldarex.doc;

import com.hg.util.IndexUtil;
import com.hg.util.StringUtil;

import java.awt.Color;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * The element model: a box with bounds and style; its children are paragraphs (Block) and
 * floating elements (PropertyMap). The kinds of element extend it.
 */
public class PropertyMap extends ContentNode {
	public int left;
	public int top;
	public int width;
	public int height;
	/** Cell position in a table layout; -1 outside one. */
	public int row;
	public int column;
	public int rowSpan;
	public int colSpan;
	/** The line colour. */
	public Color color;
	public Color fillColor;
	public Color gradientColor;
	public String gradientType;
	public double strokeWidth;
	public String strokeStyle;
	/** Which border lines are drawn: top, right, bottom, left and the two diagonals, '1' or '0'. */
	public String line;
	public String strokeImg;
	public String fillImage;
	public String fillExpr;
	public int patternSize;
	public int margin;
	public String align;
	/** bottom, center, top, or around, front, back for an element in a paragraph. */
	public String verticalAlign;
	public String textDirection;
	public int rotate;
	/** Corner radius, a number or a percentage. */
	public String arc;
	public String shadow;
	public String filter;
	public String filterParam;
	public String layer;
	public String paintOrder;
	public String sizeMode;
	public String layoutMode;
	public String href;
	public String tooltip;
	public String annotation;
	public boolean locked;
	public boolean showLines;

	public PropertyMap(Document2 doc) {
		super(doc);
	}

	public PropertyMap(Document2 doc, HashMap map) {
		super(doc, map);
	}

	protected void initDefaults() {
		super.initDefaults();
		type = "rect";
		width = 100;
		height = 100;
		row = -1;
		column = -1;
		rowSpan = 1;
		colSpan = 1;
		gradientType = "";
		strokeWidth = 1;
		strokeStyle = "";
		line = "11110000";
		strokeImg = "";
		fillImage = "";
		fillExpr = "";
		align = "";
		verticalAlign = "top";
		textDirection = "";
		arc = "";
		shadow = "";
		filter = "";
		filterParam = "";
		layer = "";
		paintOrder = "";
		sizeMode = "";
		layoutMode = "";
		href = "";
		tooltip = "";
		annotation = "";
	}

	public void load(HashMap map) {
		super.load(map);
		left = StringUtil.getInt(map, "left", left);
		top = StringUtil.getInt(map, "top", top);
		width = StringUtil.getInt(map, "width", width);
		height = StringUtil.getInt(map, "height", height);
		row = StringUtil.getInt(map, "row", row);
		column = StringUtil.getInt(map, "col", column);
		rowSpan = StringUtil.getInt(map, "rowSpan", rowSpan);
		colSpan = StringUtil.getInt(map, "colSpan", colSpan);
		color = getColor(map, "color", color);
		fillColor = getColor(map, "fillColor", fillColor);
		gradientColor = getColor(map, "gradientColor", gradientColor);
		gradientType = StringUtil.getString(map, "gradual", gradientType);
		strokeWidth = StringUtil.getDouble(map, "strokeWidth", strokeWidth);
		strokeStyle = StringUtil.getString(map, "strokeStyle", strokeStyle);
		line = StringUtil.getString(map, "line", line);
		strokeImg = StringUtil.getString(map, "strokeImg", strokeImg);
		fillImage = StringUtil.getString(map, "fillImg", fillImage);
		fillExpr = StringUtil.getString(map, "fillExpr", fillExpr);
		patternSize = StringUtil.getInt(map, "patternSize", patternSize);
		margin = StringUtil.getInt(map, "margin", margin);
		align = StringUtil.getString(map, "align", align);
		verticalAlign = StringUtil.getString(map, "valign", verticalAlign);
		textDirection = StringUtil.getString(map, "layoutFlow", textDirection);
		rotate = StringUtil.getInt(map, "rotate", rotate);
		arc = StringUtil.getString(map, "arc", arc);
		shadow = StringUtil.getString(map, "shadow", shadow);
		filter = StringUtil.getString(map, "filter", filter);
		filterParam = StringUtil.getString(map, "filterParam", filterParam);
		layer = StringUtil.getString(map, "layer", layer);
		paintOrder = StringUtil.getString(map, "paintOrder", paintOrder);
		sizeMode = StringUtil.getString(map, "sizeType", sizeMode);
		layoutMode = StringUtil.getString(map, "layoutMode", layoutMode);
		href = StringUtil.getString(map, "href", href);
		tooltip = StringUtil.getString(map, "toolTip", tooltip);
		annotation = StringUtil.getString(map, "annotation", annotation);
		locked = StringUtil.getBoolean(map, "locked", locked);
		showLines = StringUtil.getBoolean(map, "showLines", showLines);
	}

	public HashMap toMap() {
		HashMap map = super.toMap();
		map.put("left", String.valueOf(left));
		map.put("top", String.valueOf(top));
		map.put("width", String.valueOf(width));
		map.put("height", String.valueOf(height));
		map.put("row", String.valueOf(row));
		map.put("col", String.valueOf(column));
		map.put("rowSpan", String.valueOf(rowSpan));
		map.put("colSpan", String.valueOf(colSpan));
		map.put("color", format(color));
		map.put("fillColor", format(fillColor));
		map.put("gradientColor", format(gradientColor));
		map.put("gradual", gradientType);
		map.put("strokeWidth", IndexUtil.format((float) strokeWidth));
		map.put("strokeStyle", strokeStyle);
		map.put("line", line);
		map.put("strokeImg", strokeImg);
		map.put("fillImg", fillImage);
		map.put("fillExpr", fillExpr);
		map.put("patternSize", String.valueOf(patternSize));
		map.put("margin", String.valueOf(margin));
		map.put("align", align);
		map.put("valign", verticalAlign);
		map.put("layoutFlow", textDirection);
		map.put("rotate", String.valueOf(rotate));
		map.put("arc", arc);
		map.put("shadow", shadow);
		map.put("filter", filter);
		map.put("filterParam", filterParam);
		map.put("layer", layer);
		map.put("paintOrder", paintOrder);
		map.put("sizeType", sizeMode);
		map.put("layoutMode", layoutMode);
		map.put("href", href);
		map.put("toolTip", tooltip);
		map.put("annotation", annotation);
		map.put("locked", String.valueOf(locked));
		map.put("showLines", String.valueOf(showLines));
		return map;
	}

	protected ContentNode createCopy(Document2 doc) {
		return new PropertyMap(doc, toMap());
	}

	public Object clone() {
		PropertyMap copy = (PropertyMap) createCopy(document);
		copy.type = type;
		return copy;
	}

	/** The paragraphs among the children. */
	public ArrayList getBody() {
		ArrayList list = new ArrayList();
		for (int i = 0; i < children.size(); i++)
			if (children.get(i) instanceof Block)
				list.add(children.get(i));
		return list;
	}

	/** The floating elements among the children. */
	public ArrayList getFloats() {
		ArrayList list = new ArrayList();
		for (int i = 0; i < children.size(); i++)
			if (children.get(i) instanceof PropertyMap)
				list.add(children.get(i));
		return list;
	}

	public static boolean hasParagraphs(PropertyMap box) {
		return box.getBody().size() > 0;
	}

	/** True when the element holds no floating element and no paragraph with content. */
	public static boolean isBlank(PropertyMap box) {
		for (int i = 0; i < box.children.size(); i++) {
			Object child = box.children.get(i);
			if (!(child instanceof Block) || ((Block) child).children.size() > 0 && child.toString().length() > 0)
				return false;
		}
		return true;
	}

	/** Replaces the paragraphs by one paragraph holding value; floating elements stay. */
	protected void setString(String value) {
		children.removeAll(getBody());
		Block block = new Block(document);
		block.parent = this;
		block.newRun().text = value;
		children.add(0, block);
	}

	public int getArc() {
		return IndexUtil.toInt(arc.endsWith("%") ? arc.substring(0, arc.length() - 1) : arc, 0);
	}

	public Rectangle getBounds() {
		return new Rectangle(left, top, width, height);
	}

	public void setBounds(Rectangle r) {
		left = r.x;
		top = r.y;
		width = r.width;
		height = r.height;
	}

	/** The text of the paragraphs, one line each. */
	public String toString() {
		StringBuffer sb = new StringBuffer();
		ArrayList body = getBody();
		for (int i = 0; i < body.size(); i++) {
			if (i > 0)
				sb.append('\n');
			sb.append(body.get(i));
		}
		return sb.toString();
	}
}
