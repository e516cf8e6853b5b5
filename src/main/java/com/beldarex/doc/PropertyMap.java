/*
 * Holds an element's box, style and cell position as public fields, read from and written to a
 * string attribute map by load and toMap, and paints the element. Painting takes two steps: layout
 * sizes the element by sizeMode and calls prepare, which stores the laid-out paragraphs in cache.
 * paint then draws the fill, the fill picture, the content from cache, the floating children and
 * the border lines, routing parts through an image filter when filter is set. Children mix Block
 * paragraphs and floating PropertyMap elements, which getBody and getFloats sort out. Kinds
 * override paintUnderline, paintContent, syncInner and resolveGroup.
 */
package com.beldarex.doc;

import com.hg.doc.ImageLoader;
import com.hg.sql.SqlSession;
import com.hg.util.HgException;
import com.hg.util.IndexUtil;
import com.hg.util.StringUtil;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.Line2D;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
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
	/** What the filter applies to, the attribute "filterTarget": "all", "shape", "content" or "back" (see paint). */
	public String paintOrder;
	public String sizeMode;
	public String layoutMode;
	public String href;
	public String tooltip;
	public String annotation;
	/** A bookmark at the element: the target of a link "#anchor". */
	public String anchor;
	public boolean locked;
	public boolean showLines;
	/** The condition the box shows on in a run: "" or "true" always, "false" never, else an expression ({%...%} tags worked out first). */
	public String visible;
	/** Where the children's coordinates start; a loop's group puts its passes from 0,0. */
	public int originX;
	public int originY;
	/**
	 * The content laid out for painting (by prepare); while it is null paint draws no content,
	 * as in the editor, whose views draw it.
	 */
	public Object cache;

	public PropertyMap(Document2 doc) {
		super(doc);
	}

	public PropertyMap(Document2 doc, HashMap map) {
		super(doc, map);
	}

	/**
	 * Sets a 100 by 100 box outside any table, with a solid 1-pixel line on the four sides; load
	 * keeps a field's current value when its key is missing.
	 */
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
		// "0" is the solid line (a number n > 0 a dash pattern), as the exporters read it.
		strokeStyle = "0";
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
		paintOrder = "all";
		sizeMode = "";
		layoutMode = "";
		href = "";
		tooltip = "";
		annotation = "";
		visible = "";
		anchor = "";
	}

	/**
	 * Several keys differ from the field names ("col", "fillColor2", "gradual", "fillImg",
	 * "valign", "layoutFlow", "filterTarget", "sizeType", "toolTip"); toMap must write the same
	 * keys so that a round trip keeps every field.
	 */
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
		gradientColor = getColor(map, "fillColor2", gradientColor);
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
		paintOrder = StringUtil.getString(map, "filterTarget", paintOrder);
		sizeMode = StringUtil.getString(map, "sizeType", sizeMode);
		layoutMode = StringUtil.getString(map, "layoutMode", layoutMode);
		href = StringUtil.getString(map, "href", href);
		tooltip = StringUtil.getString(map, "toolTip", tooltip);
		annotation = StringUtil.getString(map, "annotation", annotation);
		anchor = StringUtil.getString(map, "anchor", anchor);
		locked = StringUtil.getBoolean(map, "locked", locked);
		showLines = StringUtil.getBoolean(map, "showLines", showLines);
		visible = StringUtil.getString(map, "visible", visible);
	}

	/**
	 * Writes every field as a string; colours go through format, and strokeWidth is narrowed to
	 * float for IndexUtil.format.
	 */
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
		map.put("fillColor2", format(gradientColor));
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
		map.put("filterTarget", paintOrder);
		map.put("sizeType", sizeMode);
		map.put("layoutMode", layoutMode);
		map.put("href", href);
		map.put("toolTip", tooltip);
		map.put("annotation", annotation);
		map.put("anchor", anchor);
		map.put("locked", String.valueOf(locked));
		map.put("showLines", String.valueOf(showLines));
		map.put("visible", visible);
		return map;
	}

	protected ContentNode createCopy(Document2 doc) {
		return new PropertyMap(doc, toMap());
	}

	/**
	 * The copy is rebuilt from toMap's attributes in the same document, then given this element's
	 * type.
	 */
	public Object clone() {
		PropertyMap copy = (PropertyMap) createCopy(document);
		copy.type = type;
		return copy;
	}

	/** Active unless its visible condition or its condition attribute "if" fails. */
	public boolean isActive(SqlSession session) throws HgException {
		// Both conditions are interpolated and trimmed first; the element is active only when both
		// pass.
		return DocRunner.evalCondition(session, DocRunner.interpolate(session, visible).trim())
				&& DocRunner.evalCondition(session, DocRunner.interpolate(session, StringUtil.getString(attributes, "if", "")).trim());
	}

	/** The element that shows the content: the box itself (a table cell gives its inner element, in the cell's style). */
	public PropertyMap syncInner() {
		return this;
	}

	/** The paragraphs among the children. */
	public ArrayList getBody() {
		// Keeps the children's order, which is paragraph order for layout and painting.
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
		// An element with no children is blank; one holding a floating element, a paragraph with
		// text, or a paragraph with anything but text runs is not.
		for (int i = 0; i < box.children.size(); i++) {
			Object child = box.children.get(i);
			if (!(child instanceof Block) || child.toString().length() > 0)
				return false;
			for (int j = 0; j < ((Block) child).children.size(); j++)
				if (!(((Block) child).children.get(j) instanceof TextRun))
					return false;
		}
		return true;
	}

	/** Replaces the paragraphs by one paragraph holding value; floating elements stay. */
	protected void setString(String value) {
		// The new paragraph goes to index 0, before any floating elements, and takes this element
		// as parent.
		children.removeAll(getBody());
		Block block = new Block(document);
		block.parent = this;
		block.newRun().text = value;
		children.add(0, block);
	}

	public int getArc() {
		// A trailing percent sign is dropped, so "20%" and "20" both give 20; createShape tells
		// the two apart.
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

	/** Whether the element draws anything of its own: a fill, or a line with a colour and a width. */
	public boolean isVisible() {
		// A line with no colour or zero width does not count.
		return fillColor != null || color != null && strokeWidth > 0;
	}

	/** A group run in a table cell: laid out to the size of its elements, which the cell then takes. */
	protected PropertyMap resolveGroup(PropertyMap group) {
		// autosize makes layout widen and heighten the group to its content before the cell reads
		// its size.
		group.sizeMode = "autosize";
		group.layout();
		return group;
	}

	/** Space between the element's edge and its content. */
	int getInset() {
		// A fractional stroke counts whole: margin 4 and strokeWidth 1.5 give 6.
		return margin + (int) Math.ceil(strokeWidth);
	}

	/**
	 * Gives the element its size by sizeMode (autosize, autowidth, autoheight: the size of its
	 * content and floating elements) and lays its content out for painting.
	 */
	/** Completes an element built by an importer: sizes it and lays out its content. */
	public void finish() {
		// Does the same work as layout.
		layout();
	}

	public void layout() {
		// Floating elements are laid out first, so their sizes are known; right and bottom collect
		// their farthest edges.
		ArrayList floats = getFloats();
		int right = 0, bottom = 0;
		for (int i = 0; i < floats.size(); i++) {
			PropertyMap box = (PropertyMap) floats.get(i);
			box.layout();
			right = Math.max(right, box.left + box.width);
			bottom = Math.max(bottom, box.top + box.height);
		}
		// Width is fixed before prepare because prepare wraps the paragraphs to it: with floats
		// reaching 120, a natural width of 80 and an inset of 6, width becomes max(120, 92) = 120.
		if (sizeMode.equals("autosize") || sizeMode.equals("autowidth"))
			width = Math.max(right, DocPrep.naturalWidth(getBody()) + 2 * getInset());
		prepare();
		// Height needs the laid-out lines, so it is set only after prepare.
		if (sizeMode.equals("autosize") || sizeMode.equals("autoheight"))
			height = Math.max(bottom, ((DocPrep.Lines) cache).height + 2 * getInset());
	}

	/** Lays the paragraphs out in the element's width for painting. */
	public void prepare() {
		// Paragraphs wrap within the width less the inset on both sides.
		cache = DocPrep.layoutParagraphs(getBody(), width - 2 * getInset());
	}

	/** The outline in the element's own space: its box, with round corners by arc. */
	public Shape createShape() {
		int a = getArc();
		if (a <= 0)
			return new Rectangle(0, 0, width, height);
		// A percentage is of the shorter side, so "20%" on 100 by 50 gives a radius of 10;
		// RoundRectangle2D takes diameters, hence a * 2.
		if (arc.endsWith("%"))
			a = Math.min(width, height) * a / 100;
		return new RoundRectangle2D.Double(0, 0, width, height, a * 2, a * 2);
	}

	/** Sets the line colour and the stroke of strokeWidth and strokeStyle (a dash number, 0 solid). */
	public void applyStyle(Graphics2D g) {
		// With no colour the graphics keeps its current colour.
		if (color != null)
			g.setColor(color);
		// A dash number n is passed on as n + 1, so "2" gives 3; 0 gives a solid line.
		int style = IndexUtil.toInt(strokeStyle, 0);
		g.setStroke(ErrorPainter.createStroke(style > 0 ? style + 1 : 0, (float) strokeWidth));
		// A stroke picture replaces the colour with a texture tiled every patternSize pixels, at
		// least 1.
		BufferedImage picture = ImageLoader.resolveImage(document, strokeImg);
		if (picture != null)
			g.setPaint(new java.awt.TexturePaint(picture, new Rectangle(0, 0, Math.max(1, patternSize), Math.max(1, patternSize))));
		// The prefixes "@" and "~" replace the stroke set above with text along the line or a
		// repeated shape path, sized by patternSize.
		if (strokeStyle.startsWith("@"))
			g.setStroke(StrokeFactory.createTextStroke(strokeStyle.substring(1), XFont.createFont(XFont.defaultFontName, java.awt.Font.PLAIN, patternSize), false, true));
		else if (strokeStyle.startsWith("~"))
			g.setStroke(StrokeFactory.createShapeStroke(ShapePaths.parsePathOrImage(strokeStyle.substring(1)), patternSize));
	}

	/**
	 * Paints the element at the origin in its size, turned by rotate: the fill, the content laid
	 * out by prepare, the border lines that line selects (top, right, bottom, left, the two
	 * diagonals) or the outline of a shape that is not a box. With a filter, the part paintOrder
	 * names is painted through it, as the designer's view does: "shape" the element without its
	 * laid-out paragraphs and floating elements, "content" those; "back" puts the element over its
	 * filtered copy.
	 */
	public void paint(Graphics2D g) {
		// Without a filter everything is painted directly in one pass.
		if (filter.length() == 0) {
			paintParts(g, true, true);
			return;
		}
		// For "all" both parts go through the filter; "shape" and "content" filter one part and
		// paint the other directly; "back" filters everything and then repaints the element
		// unfiltered over it.
		boolean shapePart = !paintOrder.equals("content"), contentPart = !paintOrder.equals("shape"), back = paintOrder.equals("back");
		// One pixel more each way leaves room for lines drawn on the far edges.
		BufferedImage img = new BufferedImage(width + 1, height + 1, BufferedImage.TYPE_INT_ARGB);
		Graphics2D ig = img.createGraphics();
		ImageLoader.setRenderHints(ig);
		paintParts(ig, shapePart, contentPart);
		ig.dispose();
		// Draws the unfiltered shape under the filtered image when only content is filtered;
		// otherwise this paints nothing.
		paintParts(g, !shapePart, false);
		g.drawImage(ImageLoader.applyStyle(img, filter, filterParam), 0, 0, null);
		// Paints unfiltered content over a filtered shape, the whole element for "back", and
		// nothing for "all" or "content".
		paintParts(g, back, back || !contentPart);
	}

	/** The element without its laid-out content (shapePart), that content (contentPart), or both. */
	private void paintParts(Graphics2D g, boolean shapePart, boolean contentPart) {
		Graphics2D g2 = (Graphics2D) g.create();
		// cache is cleared to hide the content and always restored in finally, even if painting
		// throws.
		Object laidOut = cache;
		try {
			if (!contentPart)
				cache = null;
			// Turns about the centre: a 100 by 50 element turns about 50,25.
			if (rotate != 0)
				g2.rotate(Math.toRadians(rotate), width / 2.0, height / 2.0);
			Shape shape = createShape();
			Paint fill = fillColor;
			// A gradient needs both colours and a type above 0; type 6 gives the arguments 1 and
			// 1.
			int p = IndexUtil.toInt(gradientType, 0);
			if (fillColor != null && gradientColor != null && p > 0)
				fill = GradientPaints.createPaint(new Rectangle(0, 0, width, height), (p - 1) / 4, (p - 1) % 4, fillColor,
						gradientColor);
			if (fill != null && shapePart) {
				g2.setPaint(fill);
				g2.fill(shape);
			}
			// The fill picture is painted over the fill colour, in the same outline.
			BufferedImage picture = shapePart ? ImageLoader.resolveImage(document, fillImage) : null;
			if (picture != null) {
				g2.setPaint(ImageLoader.createPaint(picture, "", width, height, 0, true, fillImage));
				g2.fill(shape);
			}
			// The shape part draws content through paintContent, which kinds override; the
			// content-only part draws just the laid-out paragraphs and floating elements.
			if (shapePart) {
				paintContent(g2);
				paintUnderline(g2, shape);
			} else
				paintLaidOut(g2);
			// Lines belong to the shape, so the content-only pass stops here.
			if (color == null || strokeWidth <= 0 || !shapePart)
				return;
			applyStyle(g2);
			// With round corners the whole outline is drawn when any line flag is set; the flags
			// pick sides only for a plain box.
			if (!(shape instanceof Rectangle)) {
				if (line.indexOf('1') >= 0)
					g2.draw(shape);
				return;
			}
			// Lines are set in by half the stroke width so they stay inside the box: strokeWidth 2
			// on width 100 puts the top line from 1,1 to 99,1; the diagonals run corner to corner.
			double d = strokeWidth / 2, x2 = width - d, y2 = height - d;
			double[][] sides = { { d, d, x2, d }, { x2, d, x2, y2 }, { d, y2, x2, y2 }, { d, d, d, y2 }, { 0, 0, width, height },
					{ width, 0, 0, height } };
			// A shorter line string leaves the later sides undrawn.
			for (int i = 0; i < sides.length && i < line.length(); i++)
				if (line.charAt(i) == '1')
					g2.draw(new Line2D.Double(sides[i][0], sides[i][1], sides[i][2], sides[i][3]));
		} finally {
			cache = laidOut;
			g2.dispose();
		}
	}

	/** What a kind draws over its content within bounds (an input its field); nothing for the others. */
	protected void paintUnderline(Graphics2D g, Shape bounds) {
	}

	/** Paints the content: that laid out by prepare, and what the kinds draw of their own. */
	public void paintContent(Graphics2D g) {
		paintLaidOut(g);
	}

	/** Paints the content laid out by prepare: the paragraphs (placed by verticalAlign), then the floating elements. */
	private void paintLaidOut(Graphics2D g) {
		// Nothing is drawn until prepare has run, or while paintParts has cleared cache.
		if (!(cache instanceof DocPrep.Lines))
			return;
		DocPrep.Lines lines = (DocPrep.Lines) cache;
		int y = getInset();
		// center ignores the inset: height 100 with 40 of lines starts at 30, and bottom with
		// inset 6 starts at 54.
		if (verticalAlign.equals("center"))
			y = (height - lines.height) / 2;
		else if (verticalAlign.equals("bottom"))
			y = height - getInset() - lines.height;
		DocPrep.paintLines(g, lines, getInset(), y);
		// Floating elements are painted after the paragraphs, so they lie over them, each at its
		// own left and top.
		ArrayList floats = getFloats();
		for (int i = 0; i < floats.size(); i++) {
			PropertyMap box = (PropertyMap) floats.get(i);
			DocPrep.paintBox(g, box, box.left, box.top);
		}
	}

	/** Scales the element down, keeping its proportions, so it is at most width by height. */
	public static void fitToPage(PropertyMap box, int width, int height) {
		// Never enlarges: a 400 by 200 box fitted to 200 by 200 gets s = 0.5 and becomes 200 by
		// 100; left and top stay.
		double s = Math.min(1, Math.min(width / (double) Math.max(1, box.width), height / (double) Math.max(1, box.height)));
		box.width = (int) Math.round(box.width * s);
		box.height = (int) Math.round(box.height * s);
	}

	/** The element laid out and painted in an image of its size (one pixel more each way), transparent around it. */
	public static BufferedImage toImage(PropertyMap box) {
		// Laid out first so the size and content are current.
		box.layout();
		BufferedImage image = new BufferedImage(Math.max(1, box.width + 1), Math.max(1, box.height + 1),
				BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = image.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		box.paint(g);
		g.dispose();
		return image;
	}

	/**
	 * Whether box shows as a picture rather than as its paragraphs: every kind that draws itself,
	 * and a plain box ("rect", "cell") only with a fill picture, a gradient or a turn.
	 */
	public static boolean isImage(PropertyMap box) {
		if (!box.type.equals("rect") && !box.type.equals("cell"))
			return true;
		return box.fillImage.length() > 0 || IndexUtil.toInt(box.gradientType, 0) > 0 || box.rotate != 0;
	}

	/** box painted on white in an image of imageType (a BufferedImage type), scaled down to at most maxWidth pixels wide. */
	public static BufferedImage renderPreview(PropertyMap box, int imageType, int maxWidth) {
		BufferedImage img = toImage(box);
		// A 401-pixel image with maxWidth 200 gets s of about 0.499 and a preview 200 wide;
		// narrower images are not enlarged.
		double s = Math.min(1, maxWidth / (double) img.getWidth());
		BufferedImage preview = new BufferedImage(Math.max(1, (int) Math.round(img.getWidth() * s)),
				Math.max(1, (int) Math.round(img.getHeight() * s)), imageType);
		Graphics2D g = preview.createGraphics();
		g.setColor(java.awt.Color.WHITE);
		g.fillRect(0, 0, preview.getWidth(), preview.getHeight());
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g.drawImage(img, 0, 0, preview.getWidth(), preview.getHeight(), null);
		g.dispose();
		return preview;
	}

	/** The text of the paragraphs, one line each. */
	public String toString() {
		// Each paragraph's own toString gives its text; floating elements are left out.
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
