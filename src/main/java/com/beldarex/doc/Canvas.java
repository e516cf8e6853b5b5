/*
 * Turns a path or image string into a shape sized to the element's width and height, either at
 * source size, fitted with its ratio kept, or stretched to fill. When repeat is above one,
 * createShape draws that shape several times: side by side when the element is wider than tall,
 * stacked when it is taller, and around a circle when it is square. load and toMap carry the path
 * under the "shape" key. buildShape does the per-copy fitting and falls back to the parent shape
 * when path is empty.
 */
package com.beldarex.doc;

import com.hg.util.StringUtil;

import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;
import java.util.HashMap;

/**
 * 画布元素。对元素的外观进行重新设计
 * 
 */
public class Canvas extends PropertyMap {
	/**
	 * "fact" draws the parsed shape as is, any value starting with "adjust" keeps the aspect ratio
	 * (a left/top/right/bottom suffix picks the side), and any other value stretches to fill.
	 */
	public String drawType;
	/**
	 * Number of copies createShape draws; 1 or less gives a single shape.
	 */
	public int repeat;
	public String path;

	protected ContentNode createCopy(Document2 doc) {
		return new Canvas(doc, toMap());
	}

	public Canvas(Document2 doc, HashMap attributes) {
		super(doc, attributes);
	}

	public Canvas(Document2 doc) {
		super(doc);
	}

	protected void initDefaults() {
		super.initDefaults();
		type = "path";
		path = "";

		drawType = ZOOM_TYPE;
		repeat = 1;
	}

	/**
	 * True only for a non-empty path, which is also the test buildShape uses before falling back
	 * to the parent shape.
	 */
	protected boolean hasPath() {
		if (path.length() > 0) {
			return true;
		}
		return false;
	}

	public static String ZOOM_TYPE = "zoom";
	public static String FACT_TYPE = "fact";
	public static String ADJUST_TYPE = "adjust";

	public void load(HashMap attributes) {
		super.load(attributes);
		path = StringUtil.getString(attributes, "path",
				path);
		// Read after "path", so "shape" wins when both keys exist; toMap writes only "shape".
		path = StringUtil.getString(attributes, "shape", path);
		drawType = StringUtil.getString(attributes, "drawType", drawType);
		// A true lockRatio replaces any drawType with plain "adjust", dropping an alignment
		// suffix.
		if (StringUtil.getBoolean(attributes, "lockRatio",
				false)) {
			drawType = ADJUST_TYPE;
		}
		repeat = StringUtil.getInt(attributes, "repeat", repeat);
	}

	public HashMap toMap() {
		HashMap map = super.toMap();
		map.put("shape", path);
		map.put("drawType", drawType);
		map.put("repeat", String.valueOf(repeat));
		// Added last, so entries in attributes with the same names replace the shape, drawType and
		// repeat values just put.
		map.putAll(attributes);
		return map;
	}

	public Object clone() {
		return new Canvas(document, toMap());
	}

	public Shape createShape() {
		if (repeat > 1) {
			/* 复制多次 */
			final double UNIT = 1000;
			// Each copy is first normalised into a 1000-unit cell: scaled to 900 x 900, then moved
			// so its corner sits at (50, 50), leaving a 5% gap on every side.
			Shape s = buildShape();
			Rectangle2D bounds = s.getBounds2D();

			AffineTransform at = new AffineTransform();

			/* 缩放图形为1000大小 */
			at.scale(UNIT * 0.9 / bounds.getWidth(), UNIT * 0.9 / bounds.getHeight());
			s = at.createTransformedShape(s);
			Rectangle2D b = s.getBounds2D();

			at = new AffineTransform();
			/* 使图形在容器中居中 */
			at.translate(-b.getX() + UNIT * 0.05, -b.getY() + UNIT * 0.05);
			s = at.createTransformedShape(s);

			// Example: repeat 3, width 300, height 100 puts copies at x 0, 1000 and 2000, a 3000 x
			// 1000 path that the scale (0.1, 0.1) brings to 300 x 100, each copy 100 wide.
			if (width > height) {
				/* 横向复制 */
				GeneralPath path = new GeneralPath();
				AffineTransform translateTransform = new AffineTransform();
				for (int i = 0; i < repeat; i++) {
					path.append(translateTransform.createTransformedShape(s), false);
					translateTransform.translate(UNIT, 0);
				}

				at = new AffineTransform();
				/* 缩放图形为原来的大小 */
				at.scale(1.0 / repeat * width / UNIT, height / UNIT);
				return at.createTransformedShape(path);

			} else if (width == height) {
				/* 同心复制 */
				double rotate = 2 * Math.PI / repeat;
				GeneralPath path = new GeneralPath();

				AffineTransform translateTransform = new AffineTransform();
				translateTransform.translate(UNIT * 2, 0);
				s = translateTransform.createTransformedShape(s);

				AffineTransform rotateTransform = new AffineTransform();
				for (int i = 0; i < repeat; i++) {
					path.append(rotateTransform.createTransformedShape(s), false);
					rotateTransform.rotate(rotate, UNIT * 2.5, UNIT * 2.5);
				}

				at = new AffineTransform();
				/* 缩放图形为原来的大小 */
				at.scale(0.2 * width / UNIT, 0.2 * width / UNIT);
				return at.createTransformedShape(path);

			} else {
				/* 纵向复制 */
				GeneralPath path = new GeneralPath();
				AffineTransform translateTransform = new AffineTransform();
				for (int i = 0; i < repeat; i++) {
					path.append(translateTransform.createTransformedShape(s), false);
					translateTransform.translate(0, UNIT);
				}

				at = new AffineTransform();
				/* 缩放图形为原来的大小 */
				at.scale(width / UNIT, 1.0 / repeat * height / UNIT);
				return at.createTransformedShape(path);
			}

		}

		return buildShape();
	}

	private Shape buildShape() {
		if (path.length() > 0) {
			Shape s = ShapePaths.parsePathOrImage(path);

			// Sets fillColor on the element itself, so an image's background colour persists once
			// no fill was set.
			if (fillColor == null && s instanceof ImageShape) {
				fillColor = ((ImageShape) s).getBackColor();
			}

			if (drawType.equals(FACT_TYPE)) {
				/* 按实际大小绘制 */
				return s;
			}
			/* 按比例绘制图形 */
			if (drawType.startsWith(ADJUST_TYPE)) {
				/* 使图形按比例适应整个区域 */
				Rectangle2D b = s.getBounds2D();
				double scaleX;
				// Fits the limiting side: bounds 200 x 100 in a 100 x 100 box gives ratio 2 > 1,
				// so scale 0.5, a 100 x 50 result and yOffset (100 - 50) / 2 = 25.
				if (b.getWidth() / b.getHeight() > ((double) width) / height) {
					/* 横图 */
					scaleX = ((double) width) / b.getWidth();
				} else {
					scaleX = ((double) height) / b.getHeight();
				}
				double scaleY = scaleX;

				// Shrinks the scale on the longer side; margin 10, width 200, height 100 adds (20
				// * 0.5 - 20) / 200 = -0.05 to scaleX.
				if (width != height && margin > 0) {
					if (width > height) {
						scaleX += (((margin * 2d) * height / width - margin * 2)) / width;
					} else {
						scaleY += (((margin * 2d) * width / height - margin * 2)) / height;
					}
				}
				int xOffset = (width - (int) (b.getWidth() * scaleX)) / 2;
				int yOffset = (height - (int) (b.getHeight() * scaleY)) / 2;
				// Only the first matching suffix applies; doubling an offset pushes the shape to
				// the right or bottom edge.
				if (drawType.endsWith("left")) {
					xOffset = 0;
				} else if (drawType.endsWith("top")) {
					yOffset = 0;
				} else if (drawType.endsWith("right")) {
					xOffset *= 2;
				} else if (drawType.endsWith("bottom")) {
					yOffset *= 2;
				}
				/* 缩放图片 */
				b = s.getBounds2D();

				AffineTransform at = new AffineTransform();
				at.scale(scaleX, scaleY);
				s = at.createTransformedShape(s);
				b = s.getBounds2D();

				// Moves the scaled bounds' corner to the chosen offset rather than to the origin.
				at = new AffineTransform();
				/* 居中靠左 */
				at.translate(-b.getX() + xOffset, -b.getY() + yOffset);
				s = at.createTransformedShape(s);

				return s;
			} else {
				/* 使图形铺满整个区域 */
				Rectangle2D b = s.getBounds2D();
				// Uses separate x and y factors, so the ratio is lost and the result covers
				// exactly width x height.
				AffineTransform at = new AffineTransform();
				at.scale(width / b.getWidth(), height / b.getHeight());
				s = at.createTransformedShape(s);
				b = s.getBounds2D();

				at = new AffineTransform();
				/* 平移到原点 */
				at.translate(-b.getX(), -b.getY());
				s = at.createTransformedShape(s);

				return s;
			}
		} else {
			// With no path, the element keeps the shape the parent class draws.
			return super.createShape();
		}
	}

	protected void setPath(String path) {
		this.path = path;
	}

}
