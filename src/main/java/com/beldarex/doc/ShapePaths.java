package com.beldarex.doc;

import com.hg.doc.ImageLoader;
import com.hg.util.IndexUtil;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.Ellipse2D;
import java.awt.geom.FlatteningPathIterator;
import java.awt.geom.GeneralPath;
import java.awt.geom.PathIterator;
import java.awt.image.BufferedImage;
import java.util.ArrayList;

/**
 * Static helpers for parsing and serialising shapes/paths.
 * SVG-like path strings, emoji references and image references
 * are resolved into shapes here.
 */
public class ShapePaths {

	/** Convert any Shape to a GeneralPath. */
	public static GeneralPath toGeneralPath(Shape shape) {
		GeneralPath gp = new GeneralPath();
		PathIterator it = shape.getPathIterator(null);
		gp.setWindingRule(it.getWindingRule());
		while (!it.isDone()) {
			// A fresh array for every segment means no coordinates carry over from the previous
			// segment.
			float[] seg = new float[6];
			int type = it.currentSegment(seg);
			switch (type) {
			case PathIterator.SEG_MOVETO:
				gp.moveTo(seg[0], seg[1]);
				break;
			case PathIterator.SEG_LINETO:
				gp.lineTo(seg[0], seg[1]);
				break;
			case PathIterator.SEG_QUADTO:
				gp.quadTo(seg[0], seg[1], seg[2], seg[3]);
				break;
			case PathIterator.SEG_CUBICTO:
				gp.curveTo(seg[0], seg[1], seg[2], seg[3], seg[4], seg[5]);
				break;
			case PathIterator.SEG_CLOSE:
				gp.closePath();
				break;
			}
			it.next();
		}
		return gp;
	}

	/**
	 * Build a rounded rect (or ellipse, or rect) from a spec string.
	 * The spec is one of:
	 *
	 *   "0" or empty  -> plain rectangle
	 *   "N"           -> rounded rect with radius N (corners all rounded);
	 *                    a negative N gives an ellipse
	 *   "N,FLAGS"     -> radius + per-corner mask. FLAGS is a 4-char
	 *                    binary string (TL TR BL BR) - a '1' rounds the
	 *                    corner. Any other format after the comma is
	 *                    treated as a decimal corner bit mask.
	 *
	 * The corner-mask bit layout is 1=TL, 2=TR, 4=BR, 8=BL - note the
	 * BR/BL order differs from the 4-char string form.
	 */
	public static Shape roundedRect(int width, int height, String spec) {
		// Any spec that is neither "0" nor empty reaches IndexUtil.toInt, which decides what text
		// like "00" means.
		if (spec.equals("0") || spec.length() == 0) {
			return new Rectangle(0, 0, width, height);
		}
		int round = 0;
		int corners = 1 | 2 | 4 | 8;
		// A comma at index 0 is not treated as a separator; the whole spec is then read as the
		// radius.
		if (spec.indexOf(",") > 0) {
			round = IndexUtil.toInt(spec.substring(0, spec.indexOf(",")));
			corners = parseCornerFlags(spec);
		} else {
			round = IndexUtil.toInt(spec);
		}

		// A negative radius means an ellipse and ignores the corner mask.
		if (round < 0)
			return new Ellipse2D.Double(0, 0, width, height);
		// The radius is capped at half the shorter side, so opposite corners never overlap. For
		// example, 40x10 caps any radius at 5.
		int max = width / 2 < height / 2 ? width / 2 : height / 2;
		if (round > max)
			round = max;

		GeneralPath result = new GeneralPath();
		int r = round;
		// Top-left
		if ((corners & 1) == 1) {
			result.moveTo(0, r);
			result.quadTo(0, 0, r, 0);
		} else {
			result.moveTo(0, 0);
		}
		// Top-right
		if ((corners & 2) == 2) {
			result.lineTo(width - r, 0);
			result.quadTo(width, 0, width, r);
		} else {
			result.lineTo(width, 0);
		}
		// Bottom-right (bit 4)
		if ((corners & 4) == 4) {
			result.lineTo(width, height - r);
			result.quadTo(width, height, width - r, height);
		} else {
			result.lineTo(width, height);
		}
		// Bottom-left
		if ((corners & 8) == 8) {
			result.lineTo(r, height);
			result.quadTo(0, height, 0, height - r);
		} else {
			result.lineTo(0, height);
		}
		result.closePath();
		return result;
	}

	public static int parseCornerFlags(String spec) {
		int corners = 15;
		if (spec.indexOf(',') > 0) {
			String mask = spec.substring(spec.indexOf(',') + 1);
			// The 4-char form is read as TL TR BL BR but maps onto the 1/2/8/4 bit layout. For
			// example, "1001" gives 1 + 4 = 5, which is TL and BR.
			if (mask.length() == 4) {
				corners = 0
						+ (mask.charAt(0) == '1' ? 1 : 0)   // TL
						+ (mask.charAt(1) == '1' ? 2 : 0)   // TR
						+ (mask.charAt(2) == '1' ? 8 : 0)   // BL
						+ (mask.charAt(3) == '1' ? 4 : 0);  // BR
			} else {
				// Any other length is read as a decimal bit mask, so "1,3" rounds TL and TR only.
				corners = IndexUtil.toInt(mask);
			}
		}
		return corners;
	}

	public static String toSvgString(Shape shape) {
		StringBuffer buffer = new StringBuffer();
		PathIterator pi = shape.getPathIterator(null);
		while (!pi.isDone()) {
			if (buffer.length() > 0)
				buffer.append(" ");
			float[] seg = new float[6];
			int type = pi.currentSegment(seg);
			switch (type) {
			case PathIterator.SEG_MOVETO:
				buffer.append("M ");
				buffer.append(IndexUtil.format(seg[0])).append(" ");
				buffer.append(IndexUtil.format(seg[1]));
				break;
			case PathIterator.SEG_LINETO:
				buffer.append("L ");
				buffer.append(IndexUtil.format(seg[0])).append(" ");
				buffer.append(IndexUtil.format(seg[1]));
				break;
			case PathIterator.SEG_QUADTO:
				buffer.append("Q ");
				buffer.append(IndexUtil.format(seg[0])).append(" ");
				buffer.append(IndexUtil.format(seg[1])).append(" ");
				buffer.append(IndexUtil.format(seg[2])).append(" ");
				buffer.append(IndexUtil.format(seg[3]));
				break;
			case PathIterator.SEG_CUBICTO:
				buffer.append("C ");
				buffer.append(IndexUtil.format(seg[0])).append(" ");
				buffer.append(IndexUtil.format(seg[1])).append(" ");
				buffer.append(IndexUtil.format(seg[2])).append(" ");
				buffer.append(IndexUtil.format(seg[3])).append(" ");
				buffer.append(IndexUtil.format(seg[4])).append(" ");
				buffer.append(IndexUtil.format(seg[5]));
				break;
			case PathIterator.SEG_CLOSE:
				buffer.append("Z");
				break;
			}
			pi.next();
		}
		return buffer.toString();
	}

	/** Integer-rounded SVG path string. */
	public static String toRoundedSvgString(Shape shape) {
		StringBuffer buffer = new StringBuffer();
		PathIterator pi = shape.getPathIterator(null);
		while (!pi.isDone()) {
			if (buffer.length() > 0)
				buffer.append(" ");
			float[] seg = new float[6];
			int type = pi.currentSegment(seg);
			// Coordinates are rounded before the switch, so the int casts below only drop the
			// fraction, which is already zero.
			for (int f = 0; f < seg.length; f++)
				seg[f] = Math.round(seg[f]);
			switch (type) {
			case PathIterator.SEG_MOVETO:
				buffer.append("M ");
				buffer.append((int) seg[0]).append(" ");
				buffer.append((int) seg[1]);
				break;
			case PathIterator.SEG_LINETO:
				buffer.append("L ");
				buffer.append((int) seg[0]).append(" ");
				buffer.append((int) seg[1]);
				break;
			case PathIterator.SEG_QUADTO:
				buffer.append("Q ");
				buffer.append((int) seg[0]).append(" ");
				buffer.append((int) seg[1]).append(" ");
				buffer.append((int) seg[2]).append(" ");
				buffer.append((int) seg[3]);
				break;
			case PathIterator.SEG_CUBICTO:
				buffer.append("C ");
				buffer.append((int) seg[0]).append(" ");
				buffer.append((int) seg[1]).append(" ");
				buffer.append((int) seg[2]).append(" ");
				buffer.append((int) seg[3]).append(" ");
				buffer.append((int) seg[4]).append(" ");
				buffer.append((int) seg[5]);
				break;
			case PathIterator.SEG_CLOSE:
				buffer.append("Z");
				break;
			}
			pi.next();
		}
		return buffer.toString();
	}

	/**
	 * Resolve a shape spec string into a Shape.
	 *
	 *   "#(args)inner"  -> a GridShape built from args, applied to the
	 *                      inner spec at (width, height)
	 *   anything else   -> parsed by {@link #parsePathOrImage(String)}
	 *                      (after removing a leading "#")
	 */
	public static Shape parseShapeSpec(String rawPath, int width, int height) {
		if (rawPath.startsWith("#")) {
			rawPath = rawPath.substring(1);
			// The pattern form needs "(" first and a ")" somewhere after it; otherwise the text
			// after "#" is parsed as a plain path.
			if (rawPath.length() > 0 && rawPath.charAt(0) == '('
					&& rawPath.indexOf(')') > 0) {
				GridShape pf = new GridShape(rawPath.substring(1, rawPath.indexOf(')')));
				String innerShape = rawPath.substring(rawPath.indexOf(')') + 1);
				Shape inner = parsePathOrImage(innerShape);
				return pf.scaleShape(inner, width, height);
			}
		}
		return parsePathOrImage(rawPath);
	}

	/**
	 * Parse the path or image portion (everything after any "#(...)" prefix):
	 * "emoji:HEX", an SVG-like path starting with "M ", or an image reference.
	 * An image that can't be loaded gives a degenerate empty path.
	 */
	public static Shape parsePathOrImage(String path) {
		path = path.trim();
		if (path.startsWith("emoji:")) {
			// Non-hex text after "emoji:" makes parseInt throw NumberFormatException.
			int code = Integer.parseInt(path.substring(6), 16);
			return new EmojiShape(code).getShape();
		}
		// Only text beginning "M " (in either case) and longer than two characters is read as a
		// path; anything else longer than two characters is an image reference. Strings of two
		// characters or fewer fall through to the path parser.
		if (path.length() > 2 && !path.substring(0, 2).equalsIgnoreCase("M ")) {
			BufferedImage image = ImageLoader.resolveImage(null, path);
			if (image != null) {
				return new ImageShape(ImageLoader.createOutline(image, 128), ImageLoader.darkestColor(image));
			}
			// A single zero-length closed subpath stands in for an unloadable image, so callers
			// always get a non-null Shape.
			GeneralPath gp = new GeneralPath();
			gp.moveTo(0, 0);
			gp.lineTo(0, 0);
			gp.closePath();
			return gp;
		}
		// Uppercasing makes lowercase verbs behave like absolute ones, since relative commands are
		// not supported.
		path = path.toUpperCase();
		GeneralPath gp = new GeneralPath();
		ArrayList<Double> as = new ArrayList<Double>();
		StringBuffer sb = new StringBuffer();
		char lastVerb = ' ';
		for (int i = 0; i < path.length(); i++) {
			char ch = path.charAt(i);
			// A verb letter ends the number in progress and then flushes the arguments gathered
			// for the previous verb, so each verb's numbers must follow it.
			if (ch == 'M' || ch == 'L' || ch == 'Q' || ch == 'C' || ch == 'Z') {
				if (sb.length() > 0)
					as.add(new Double(IndexUtil.toDouble(sb.toString())));
				sb.setLength(0);
				flushSegment(gp, lastVerb, as);
				lastVerb = ch;
			} else if (Character.isSpaceChar(ch) || ch == '\n' || ch == ',') {
				if (sb.length() > 0)
					as.add(new Double(IndexUtil.toDouble(sb.toString())));
				sb.setLength(0);
			} else {
				sb.append(ch);
			}
		}
		if (sb.length() > 0)
			as.add(new Double(IndexUtil.toDouble(sb.toString())));
		// The last verb's arguments are flushed here, because no further letter follows to trigger
		// it.
		flushSegment(gp, lastVerb, as);
		return gp;
	}

	private static void flushSegment(GeneralPath gp, char verb, ArrayList<Double> as) {
		if (verb == 'M') {
			// Arguments are consumed in whole groups, and any leftover numbers that do not fill a
			// group are dropped by as.clear(). A verb repeated with several groups, such as "L 1 2
			// 3 4", draws several segments.
			for (int i = 0; i + 1 < as.size(); i += 2) {
				gp.moveTo((float) as.get(i).doubleValue(),
						(float) as.get(i + 1).doubleValue());
			}
		} else if (verb == 'L') {
			for (int i = 0; i + 1 < as.size(); i += 2) {
				gp.lineTo((float) as.get(i).doubleValue(),
						(float) as.get(i + 1).doubleValue());
			}
		} else if (verb == 'Q') {
			for (int i = 0; i + 3 < as.size(); i += 4) {
				gp.quadTo((float) as.get(i).doubleValue(),
						(float) as.get(i + 1).doubleValue(),
						(float) as.get(i + 2).doubleValue(),
						(float) as.get(i + 3).doubleValue());
			}
		} else if (verb == 'C') {
			for (int i = 0; i + 5 < as.size(); i += 6) {
				gp.curveTo((float) as.get(i).doubleValue(),
						(float) as.get(i + 1).doubleValue(),
						(float) as.get(i + 2).doubleValue(),
						(float) as.get(i + 3).doubleValue(),
						(float) as.get(i + 4).doubleValue(),
						(float) as.get(i + 5).doubleValue());
			}
		} else if (verb == 'Z') {
			gp.closePath();
		}
		as.clear();
	}

	/**
	 * Radial hatching towards the centre of the shape's bounds.
	 *
	 * The flattened outline is walked at intervals of {@code step}
	 * (starting at step / 5 on each segment). At every such point and for
	 * each factor in {@code thumbs}, a loop is drawn from a point that far
	 * towards the centre out to the outline point and back, bulging along
	 * the edge direction by {@code curvature} times the segment length.
	 */
	public static Shape radialHatch(Shape in, double curvature, int step,
									double[] thumbs) {
		GeneralPath gp = new GeneralPath();
		java.awt.Rectangle rr = in.getBounds();
		Point testPoint = new Point(
				(int) rr.getCenterX(), (int) rr.getCenterY());
		gp.moveTo(testPoint.x, testPoint.y);

		// Flattening with limit 10 turns curves into line segments, so only the MOVETO, LINETO and
		// CLOSE cases are needed below.
		PathIterator pi = new FlatteningPathIterator(
				in.getPathIterator(null), 10);
		float[] cs = new float[6];
		float lastMoveX = 0, lastMoveY = 0, lastX = 0, lastY = 0,
				currentX = 0, currentY = 0;
		int num = 0;
		float remainder = 0;
		// Clamp step to at least 1, so the sampling loop always advances and cannot spin on a zero
		// step.
		if (step < 1) step = 1;

		while (!pi.isDone()) {
			int t = pi.currentSegment(cs);
			switch (t) {
			case FlatteningPathIterator.SEG_MOVETO:
				currentX = cs[0];
				currentY = cs[1];
				gp.moveTo(currentX, currentY);
				lastMoveX = currentX;
				lastMoveY = currentY;
				// Each subpath restarts its sampling, so a remainder from the previous subpath
				// does not carry over.
				remainder = 0;
				break;
			case FlatteningPathIterator.SEG_LINETO:
			case FlatteningPathIterator.SEG_CLOSE:
				// A close is treated as a line back to the last moveTo, so that closing edge is
				// hatched too.
				if (t == FlatteningPathIterator.SEG_CLOSE) {
					cs[0] = lastMoveX;
					cs[1] = lastMoveY;
					gp.closePath();
				}
				float dx = cs[0] - currentX;
				float dy = cs[1] - currentY;
				float angle = (float) Math.atan2(dy, dx);
				float dist = (float) Math.sqrt((dx * dx) + (dy * dy));
				// A segment shorter than the pending remainder gets no samples, so remainder only
				// shrinks by its length.
				if ((dist) >= remainder) {
					// dist is not zero here, because remainder starts at 0 after a moveTo and only
					// increases, but a repeated point after a first sample would give a zero dist
					// and a division by zero.
					float cdist = 1.0f / dist;
					double curve = dist * curvature;
					// Sample points start step/5 into each segment and then repeat every step; the
					// loop leaves remainder just past dist, and subtracting dist at line 399
					// carries the overshoot. For example, with step 10 and a 23-long segment,
					// samples fall at 2, 12 and 22, and remainder ends at 32 - 23 = 9.
					for (remainder = step / 5.0f; remainder <= dist; remainder += step) {
						float xa = currentX + (remainder * dx * cdist);
						float ya = currentY + (remainder * dy * cdist);
						for (int th = 0; th < thumbs.length; th++) {
							// A factor of 0 starts the loop on the outline point and a factor of 1
							// starts it at the centre; the loop goes out and back with control
							// points on opposite sides along the edge direction.
							gp.moveTo((float) (xa + (testPoint.x - xa) * thumbs[th]),
									(float) (ya + (testPoint.y - ya) * thumbs[th]));

							gp.quadTo((float) (xa - (curve * Math.cos(angle))),
									(float) (ya - (curve * Math.sin(angle))),
									xa, ya);
							gp.quadTo((float) (xa + (curve * Math.cos(angle))),
									(float) (ya + (curve * Math.sin(angle))),
									(float) (xa + (testPoint.x - xa) * thumbs[th]),
									(float) (ya + (testPoint.y - ya) * thumbs[th]));
						}
					}
				}
				remainder -= dist;
				currentX = cs[0];
				currentY = cs[1];
				break;
			}
			pi.next();
		}
		return gp;
	}

}
