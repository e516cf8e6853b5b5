/*
 * Parses SVG text once into a DOM root and paints it with Java2D. draw fits the drawing into a box
 * with fitTransform, maps the viewBox and walks the elements recursively, passing a copied style
 * map and a nested Graphics2D down so that styles and transforms reach children but not siblings.
 * paths() instead collects only the raw path outlines, and path() turns the d data into a
 * GeneralPath.
 */
package com.beldarex.doc;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.RoundRectangle2D;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SVG painter without Batik: svg, g, rect, circle, ellipse, line, polyline, polygon, path and
 * text, with fill, stroke, stroke-width, opacity and transform (as attributes or in style).
 */
public class SimpleSvgRenderer {

	/**
	 * Matches one number, with an optional sign, fraction and exponent, in attribute and style
	 * values.
	 */
	private static final Pattern NUMBER = Pattern.compile("[-+]?(\\d+\\.?\\d*|\\.\\d+)([eE][-+]?\\d+)?");
	/**
	 * Matches a command letter or a number, so "M10-5" splits into "M", "10" and "-5".
	 */
	private static final Pattern PATH_TOKEN = Pattern.compile("[A-Za-z]|[-+]?(\\d+\\.?\\d*|\\.\\d+)([eE][-+]?\\d+)?");

	private String text = "";
	private Element root;

	public void setText(String text) {
		// Only a changed text drops the parsed root, so setting the same text again does no new
		// parse.
		if (!text.equals(this.text)) {
			this.text = text;
			root = null;
		}
	}

	private Element root() {
		// The root is parsed on first use; the external-DTD feature name belongs to the Xerces
		// parser that the JDK factory uses.
		if (root == null) {
			try {
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				// A DOCTYPE's external DTD is never fetched.
				factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
				// Nor are external entities resolved.
				factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				DocumentBuilder builder = factory.newDocumentBuilder();
				// Errors are thrown, not also printed.
				builder.setErrorHandler(new DefaultHandler());
				root = builder.parse(new InputSource(new StringReader(text))).getDocumentElement();
			} catch (Exception e) {
				// A failed parse is not cached: root stays null, so every later call parses again
				// and throws again.
				throw new IllegalArgumentException("SVG: " + e.getMessage(), e);
			}
		}
		return root;
	}

	/**
	 * Size from the root's width and height, else from its viewBox, else 100 by 100.
	 */
	public Dimension measure() {
		// Sizes round up, so a width of 10.2 gives 11.
		double[] size = size(root());
		return new Dimension((int) Math.ceil(size[0]), (int) Math.ceil(size[1]));
	}

	private static double[] size(Element svg) {
		double[] box = numbers(svg.getAttribute("viewBox"));
		// number() reads the first number in the attribute, so "200px" gives 200; with no width,
		// viewBox "0 0 50 20" gives 50.
		double w = number(svg.getAttribute("width"), box.length == 4 ? box[2] : 100);
		double h = number(svg.getAttribute("height"), box.length == 4 ? box[3] : 100);
		return new double[] { w, h };
	}

	public void draw(Graphics2D g, String drawType, int width, int height) {
		Element svg = root();
		double[] size = size(svg);
		// The work happens on a copy, so the caller's Graphics keeps its transform and hints.
		Graphics2D g2 = (Graphics2D) g.create();
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g2.transform(fitTransform(drawType, size[0], size[1], width, height));
		double[] box = numbers(svg.getAttribute("viewBox"));
		// Maps viewBox units onto the size: width 100 with viewBox "0 0 50 50" scales by 2, then
		// shifts by the negated origin.
		if (box.length == 4 && box[2] > 0 && box[3] > 0) {
			g2.scale(size[0] / box[2], size[1] / box[3]);
			g2.translate(-box[0], -box[1]);
		}
		// These are the SVG defaults: black fill, no stroke, width 1.
		HashMap<String, String> style = new HashMap<String, String>();
		style.put("fill", "black");
		style.put("stroke", "none");
		style.put("stroke-width", "1");
		drawNode(g2, svg, style);
		g2.dispose();
	}

	/**
	 * Places a drawing of sw by sh in a box of w by h as drawType says, as path elements do: "fact"
	 * keeps the size, "adjust" (with "left", "top", "right" or "bottom" at its end) scales it
	 * evenly to fit, anything else stretches it to the box.
	 */
	public static AffineTransform fitTransform(String drawType, double sw, double sh, int w, int h) {
		AffineTransform at = new AffineTransform();
		// "fact", or a drawing with no positive size, gets the identity, which also avoids
		// dividing by zero.
		if (drawType.equals("fact") || sw <= 0 || sh <= 0) {
			return at;
		}
		if (drawType.startsWith("adjust")) {
			// For example, sw 200, sh 100 in a 100 by 100 box gives scale 0.5, x 0 and y 25, which
			// "adjusttop" makes 0 and "adjustbottom" makes 50.
			double scale = Math.min(w / sw, h / sh);
			double x = (w - sw * scale) / 2;
			double y = (h - sh * scale) / 2;
			if (drawType.endsWith("left")) {
				x = 0;
			} else if (drawType.endsWith("top")) {
				y = 0;
			} else if (drawType.endsWith("right")) {
				x *= 2;
			} else if (drawType.endsWith("bottom")) {
				y *= 2;
			}
			at.translate(x, y);
			at.scale(scale, scale);
		} else {
			// Stretching scales each axis on its own, so the aspect ratio is lost.
			at.scale(w / sw, h / sh);
		}
		return at;
	}

	private void drawNode(Graphics2D g, Element e, HashMap<String, String> inherited) {
		// Each element gets its own copy of the style map, so its settings pass to children but
		// not to later siblings.
		HashMap<String, String> style = new HashMap<String, String>(inherited);
		for (String name : new String[] { "fill", "stroke", "stroke-width", "opacity", "font-size" }) {
			if (e.hasAttribute(name)) {
				style.put(name, e.getAttribute(name));
			}
		}
		// Style declarations come after the attributes and override them; items with no name
		// before the colon are skipped.
		for (String item : e.getAttribute("style").split(";")) {
			int colon = item.indexOf(':');
			if (colon > 0) {
				style.put(item.substring(0, colon).trim(), item.substring(colon + 1).trim());
			}
		}
		Graphics2D g2 = (Graphics2D) g.create();
		// The element's transform is added to g2, and children are drawn with g2, so transforms
		// stack down the tree.
		g2.transform(transform(e.getAttribute("transform")));
		// Any namespace prefix is dropped, so "svg:rect" is handled as "rect".
		String tag = e.getTagName().substring(e.getTagName().indexOf(':') + 1);
		Shape shape = null;
		if (tag.equals("svg") || tag.equals("g")) {
			for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
				if (n instanceof Element) {
					drawNode(g2, (Element) n, style);
				}
			}
		} else if (tag.equals("rect")) {
			// A missing rx takes ry and a missing ry takes rx; RoundRectangle2D wants arc
			// diameters, hence the doubling.
			double rx = number(e.getAttribute("rx"), number(e.getAttribute("ry"), 0));
			double ry = number(e.getAttribute("ry"), rx);
			shape = new RoundRectangle2D.Double(number(e.getAttribute("x"), 0), number(e.getAttribute("y"), 0),
					number(e.getAttribute("width"), 0), number(e.getAttribute("height"), 0), rx * 2, ry * 2);
		} else if (tag.equals("circle") || tag.equals("ellipse")) {
			double rx = number(e.getAttribute(tag.equals("circle") ? "r" : "rx"), 0);
			double ry = number(e.getAttribute(tag.equals("circle") ? "r" : "ry"), 0);
			shape = new Ellipse2D.Double(number(e.getAttribute("cx"), 0) - rx, number(e.getAttribute("cy"), 0) - ry, rx * 2, ry * 2);
		} else if (tag.equals("line")) {
			shape = new Line2D.Double(number(e.getAttribute("x1"), 0), number(e.getAttribute("y1"), 0),
					number(e.getAttribute("x2"), 0), number(e.getAttribute("y2"), 0));
		} else if (tag.equals("polyline") || tag.equals("polygon")) {
			double[] p = numbers(e.getAttribute("points"));
			GeneralPath gp = new GeneralPath();
			// Points are read in pairs, and an odd last number is ignored.
			for (int i = 0; i + 1 < p.length; i += 2) {
				if (i == 0) {
					gp.moveTo(p[i], p[i + 1]);
				} else {
					gp.lineTo(p[i], p[i + 1]);
				}
			}
			if (tag.equals("polygon") && p.length > 1) {
				gp.closePath();
			}
			shape = gp;
		} else if (tag.equals("path")) {
			shape = path(e.getAttribute("d"));
		} else if (tag.equals("text")) {
			Color fill = color(style.get("fill"), style.get("opacity"));
			if (fill != null) {
				g2.setColor(fill);
				// Text uses only the fill, at a default size of 16, with x and y as the baseline
				// start.
				g2.setFont(XFont.createFont(XFont.defaultFontName, Font.PLAIN, (float) number(style.get("font-size"), 16)));
				g2.drawString(e.getTextContent().trim(), (float) number(e.getAttribute("x"), 0), (float) number(e.getAttribute("y"), 0));
			}
		}
		if (shape != null) {
			Color fill = color(style.get("fill"), style.get("opacity"));
			// A line is never filled, only stroked.
			if (fill != null && !tag.equals("line")) {
				g2.setColor(fill);
				g2.fill(shape);
			}
			// opacity becomes the alpha of both the fill and the stroke.
			Color stroke = color(style.get("stroke"), style.get("opacity"));
			if (stroke != null) {
				g2.setColor(stroke);
				g2.setStroke(new BasicStroke((float) number(style.get("stroke-width"), 1)));
				g2.draw(shape);
			}
		}
		g2.dispose();
	}

	/** The shapes of all the path elements, in one path. */
	public GeneralPath paths() {
		GeneralPath gp = new GeneralPath();
		// Takes path elements at any depth, without their styles or transforms, and appends them
		// unconnected.
		NodeList list = root().getElementsByTagName("path");
		for (int i = 0; i < list.getLength(); i++)
			gp.append(path(((Element) list.item(i)).getAttribute("d")), false);
		return gp;
	}

	/**
	 * Path data with M, L, H, V, C, S, Q, T and Z, absolute or relative; an arc (A) is drawn as
	 * a line to its end point.
	 */
	private static GeneralPath path(String d) {
		GeneralPath gp = new GeneralPath();
		Matcher m = PATH_TOKEN.matcher(d);
		ArrayList<String> tokens = new ArrayList<String>();
		while (m.find()) {
			tokens.add(m.group());
		}
		// The command is remembered, so numbers without a letter repeat the last command.
		char cmd = 'M';
		double x = 0, y = 0, cx = 0, cy = 0, sx = 0, sy = 0;
		int i = 0;
		while (i < tokens.size()) {
			if (Character.isLetter(tokens.get(i).charAt(0))) {
				cmd = tokens.get(i++).charAt(0);
				// Z closes the subpath and sets the current point back to its start.
				if (Character.toUpperCase(cmd) == 'Z') {
					gp.closePath();
					x = sx;
					y = sy;
					continue;
				}
			}
			char c = Character.toUpperCase(cmd);
			// The number of values each command takes; an unknown letter gives 0.
			int count = "MLT".indexOf(c) >= 0 ? 2 : "HV".indexOf(c) >= 0 ? 1 : "SQ".indexOf(c) >= 0 ? 4 : c == 'C' ? 6 : c == 'A' ? 7 : 0;
			// An unknown command or too few numbers ends parsing, and the path built so far is
			// returned.
			if (count == 0 || i + count > tokens.size()) {
				break;
			}
			double[] a = new double[count];
			for (int k = 0; k < count; k++) {
				a[k] = Double.parseDouble(tokens.get(i++));
			}
			boolean rel = Character.isLowerCase(cmd);
			// Lower-case commands are relative to the current point.
			double ox = rel ? x : 0, oy = rel ? y : 0;
			if (c == 'M') {
				x = a[0] + ox;
				y = a[1] + oy;
				gp.moveTo(x, y);
				sx = x;
				sy = y;
				// Pairs after a moveto are linetos.
				cmd = rel ? 'l' : 'L';
			} else if (c == 'L' || c == 'H' || c == 'V' || c == 'A') {
				// H keeps y and V keeps x; an arc keeps only its end point, values 5 and 6.
				x = c == 'V' ? x : c == 'A' ? a[5] + ox : a[0] + ox;
				y = c == 'H' ? y : c == 'A' ? a[6] + oy : c == 'V' ? a[0] + oy : a[1] + oy;
				gp.lineTo(x, y);
			} else if (c == 'C' || c == 'S') {
				// S mirrors the last control point through the current point: after "C 0 0 10 0 10
				// 10", "S 20 20 30 10" starts with control (10, 20).
				double x1 = c == 'C' ? a[0] + ox : 2 * x - cx, y1 = c == 'C' ? a[1] + oy : 2 * y - cy;
				cx = a[count - 4] + ox;
				cy = a[count - 3] + oy;
				x = a[count - 2] + ox;
				y = a[count - 1] + oy;
				gp.curveTo(x1, y1, cx, cy, x, y);
				// continue skips the reset below, so cx and cy keep the curve's last control point
				// for a following S or T.
				continue;
			} else if (c == 'Q' || c == 'T') {
				cx = c == 'Q' ? a[0] + ox : 2 * x - cx;
				cy = c == 'Q' ? a[1] + oy : 2 * y - cy;
				x = a[count - 2] + ox;
				y = a[count - 1] + oy;
				gp.quadTo(cx, cy, x, y);
				continue;
			}
			// After any other command, the control point equals the current point, so a following
			// S or T has no mirrored offset.
			cx = x;
			cy = y;
		}
		return gp;
	}

	private static AffineTransform transform(String value) {
		AffineTransform at = new AffineTransform();
		// The functions are applied in order, each composed onto the result, as in SVG.
		Matcher m = Pattern.compile("(\\w+)\\s*\\(([^)]*)\\)").matcher(value);
		while (m.find()) {
			double[] a = numbers(m.group(2));
			String name = m.group(1);
			if (name.equals("translate") && a.length > 0) {
				at.translate(a[0], a.length > 1 ? a[1] : 0);
			} else if (name.equals("scale") && a.length > 0) {
				// One value scales both axes evenly.
				at.scale(a[0], a.length > 1 ? a[1] : a[0]);
			} else if (name.equals("rotate") && a.length > 0) {
				// The rotation centre is used only when both cx and cy are given; otherwise the
				// rotation is about the origin.
				at.rotate(Math.toRadians(a[0]), a.length > 2 ? a[1] : 0, a.length > 2 ? a[2] : 0);
			} else if (name.equals("matrix") && a.length == 6) {
				// This needs exactly six values, in SVG's a b c d e f order, which is the order
				// AffineTransform(double[]) reads.
				at.concatenate(new AffineTransform(a));
			}
		}
		return at;
	}

	/**
	 * "none" (or no value) gives null; otherwise #rgb, #rrggbb, rgb(r,g,b) or a colour name of
	 * java.awt.Color, with the opacity as alpha.
	 */
	private static Color color(String value, String opacity) {
		if (value == null || value.equals("none") || value.length() == 0) {
			return null;
		}
		Color c = Color.BLACK;
		// Each hex digit is scaled by 17, so "#f80" gives 255, 136, 0.
		if (value.startsWith("#") && value.length() == 4) {
			c = new Color(Integer.parseInt(value.substring(1, 2), 16) * 17, Integer.parseInt(value.substring(2, 3), 16) * 17,
					Integer.parseInt(value.substring(3, 4), 16) * 17);
		} else if (value.startsWith("#")) {
			c = new Color(Integer.parseInt(value.substring(1), 16));
		} else if (value.startsWith("rgb")) {
			// The first three numbers are read as red, green and blue.
			double[] a = numbers(value);
			c = new Color((int) a[0], (int) a[1], (int) a[2]);
		} else {
			try {
				// A name is looked up as a Color field, so "red" gives Color.red; an unknown name
				// stays black.
				c = (Color) Color.class.getField(value.toLowerCase()).get(null);
			} catch (Exception e) {
			}
		}
		if (opacity != null) {
			// An opacity of 0.5 gives alpha 128, since 127.5 rounds up.
			c = new Color(c.getRed(), c.getGreen(), c.getBlue(), (int) Math.round(255 * number(opacity, 1)));
		}
		return c;
	}

	private static double number(String value, double defaultValue) {
		if (value != null) {
			Matcher m = NUMBER.matcher(value);
			// The first number anywhere in the text is used, so "12px" gives 12, and "none" or ""
			// gives the default.
			if (m.find()) {
				return Double.parseDouble(m.group());
			}
		}
		return defaultValue;
	}

	private static double[] numbers(String value) {
		ArrayList<Double> list = new ArrayList<Double>();
		// Any text between numbers counts as a separator; an empty string gives an empty array.
		Matcher m = NUMBER.matcher(value);
		while (m.find()) {
			list.add(Double.valueOf(m.group()));
		}
		double[] a = new double[list.size()];
		for (int i = 0; i < a.length; i++) {
			a[i] = list.get(i);
		}
		return a;
	}
}
