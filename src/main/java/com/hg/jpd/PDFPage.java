/*
 * Holds one page as a sequence of length-prefixed commands, each an unsigned-byte opcode, an int
 * context index and its operands. The constructor scans the bytes once to collect links, anchors,
 * tip areas, form items, texts and the transition. paint later replays every command onto the
 * Graphics2D context named by its index. Shapes, images and glyphs are stored in the shared
 * JpdDocument by id, so every lookup goes through document. The hit-test and anchor methods only
 * query the lists the constructor filled.
 */
package com.hg.jpd;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.LinearGradientPaint;
import java.awt.MultipleGradientPaint;
import java.awt.Paint;
import java.awt.RadialGradientPaint;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.TexturePaint;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.JComponent;

/**
 * A page of a JpdDocument: plays its recorded commands (see CommandRecordingGraphics) back onto
 * a Graphics2D and keeps what they name: links (57; "@:name" marks an anchor), tip areas (60),
 * form items (61) and the slide transition (59).
 */
public class PDFPage {

	private JpdDocument document;
	private int index;
	private byte[] data;
	/**
	 * Entries are {name, Shape}; page order is drawing order, so later entries lie on top.
	 */
	private ArrayList links = new ArrayList();
	private ArrayList tips = new ArrayList();
	/**
	 * Each entry is {type String, Rectangle, name String, HashMap of attributes}.
	 */
	ArrayList forms = new ArrayList();
	/**
	 * Only the strings of opcodes 5 and 56 are kept, in page order and without positions.
	 */
	ArrayList texts = new ArrayList();
	/**
	 * Transition code (CommandRecordingGraphics.transitionCode) and its three values; -2 is none.
	 */
	int[] transition = new int[] { -2, 0, 0, 0 };

	PDFPage(JpdDocument document, int index, byte[] data) {
		this.document = document;
		this.index = index;
		this.data = data;
		try {
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
			while (in.available() > 0) {
				// Each command is read whole into its own stream, so an opcode the scan does not
				// handle is skipped entirely and the next length is always read at a command
				// boundary.
				byte[] command = new byte[in.readInt()];
				in.readFully(command);
				DataInputStream c = new DataInputStream(new ByteArrayInputStream(command));
				int opcode = c.readUnsignedByte();
				// The context index matters only for playback.
				c.readInt();
				if (opcode == 57 || opcode == 60) {
					String name = readString(c);
					Object[] area = new Object[] { name, document.getShape(c.readInt()) };
					// An area is kept only when the document resolves its shape id.
					if (area[1] != null) {
						(opcode == 57 ? links : tips).add(area);
					}
				} else if (opcode == 59) {
					for (int i = 0; i < 4; i++) {
						transition[i] = c.readInt();
					}
				} else if (opcode == 61) {
					String type = readString(c);
					Rectangle r = new Rectangle(c.readInt(), c.readInt(), c.readInt(), c.readInt());
					String name = readString(c);
					HashMap attributes = new HashMap();
					// The count is followed by that many key/value string pairs; a count of 0 or
					// less leaves the map empty, and a repeated key keeps its last value.
					for (int n = c.readInt(); n > 0; n--) {
						attributes.put(readString(c), readString(c));
					}
					forms.add(new Object[] { type, r, name, attributes });
				} else if (opcode == 5 || opcode == 56) {
					texts.add(readString(c));
				}
			}
		} catch (IOException e) {
			// a truncated page keeps what was read
		}
	}

	public int getIndex() {
		return index;
	}

	/**
	 * The topmost link containing the point (page units): {command, shape}, or null.
	 */
	public Object[] getLinkAt(int x, int y) {
		// Searching from the end makes the area drawn last win where links overlap. Entries named
		// "@:..." are skipped because they are anchors, which are targets and not clickable.
		for (int i = links.size() - 1; i >= 0; i--) {
			Object[] link = (Object[]) links.get(i);
			if (!((String) link[0]).startsWith("@:") && ((Shape) link[1]).contains(x, y)) {
				return link;
			}
		}
		return null;
	}

	public Object[] getTooltipAt(int x, int y) {
		// The same topmost-first order as getLinkAt; the tips list holds only opcode 60 entries,
		// so there are no anchors to skip.
		for (int i = tips.size() - 1; i >= 0; i--) {
			if (((Shape) ((Object[]) tips.get(i))[1]).contains(x, y)) {
				return (Object[]) tips.get(i);
			}
		}
		return null;
	}

	/**
	 * {page, x, y} of the anchor "@:id" on this page, or null.
	 */
	public int[] findAnchor(String id) {
		for (int i = 0; i < links.size(); i++) {
			Object[] link = (Object[]) links.get(i);
			// The first match in page order wins. The anchor's bounds give the position, for
			// example bounds at x 40, y 120 return {index, 40, 120}.
			if (link[0].equals("@:" + id)) {
				Rectangle r = ((Shape) link[1]).getBounds();
				return new int[] { index, r.x, r.y };
			}
		}
		return null;
	}

	/**
	 * Plays the page in page units onto g. For print the form items are printed too (on screen
	 * they are live components over the page), and the canvas layer, if any, is drawn last.
	 */
	public void paint(Graphics2D g, boolean print) {
		// Commands run on a copy, so their transform, clip and paint changes never reach the
		// caller's g.
		Graphics2D base = (Graphics2D) g.create();
		Jpd.initState(base);
		// Context 0 is base. Opcode 24 appends a child of the current context, so the indices in
		// commands count contexts in the order they were created.
		ArrayList contexts = new ArrayList();
		contexts.add(base);
		ArrayList transforms = new ArrayList();
		try {
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
			while (in.available() > 0) {
				byte[] command = new byte[in.readInt()];
				in.readFully(command);
				DataInputStream c = new DataInputStream(new ByteArrayInputStream(command));
				int opcode = c.readUnsignedByte();
				int i = c.readInt();
				// A command naming a context that does not exist (yet) is skipped.
				if (i >= 0 && i < contexts.size()) {
					play(opcode, c, (Graphics2D) contexts.get(i), contexts, transforms);
				}
			}
		} catch (IOException e) {
			// a truncated page shows what was read
		}
		// Every context, base included, is disposed; the caller's g remains usable for the form
		// items and canvas below.
		for (int i = 0; i < contexts.size(); i++) {
			((Graphics2D) contexts.get(i)).dispose();
		}
		if (print) {
			ArrayList items = document.getItems(index, true);
			for (int i = 0; items != null && i < items.size(); i++) {
				Item item = (Item) items.get(i);
				JComponent comp = item.getComp();
				Rectangle r = item.getRect();
				if (!item.getType().equals("hidden") && comp.isVisible() && r.width > 0 && r.height > 0) {
					// A component with no size yet gets the rectangle's size, so the scale below
					// is 1 and not a division by zero.
					if (comp.getWidth() <= 0 || comp.getHeight() <= 0) {
						comp.setSize(r.width, r.height);
					}
					// create(x, y, w, h) moves the origin to the item's corner and clips to it.
					Graphics2D cg = (Graphics2D) g.create(r.x, r.y, r.width, r.height);
					// Maps the component's own size onto its rectangle; a component 200 wide in a
					// 100-wide rectangle is drawn at scale 0.5.
					cg.scale(r.width / (double) comp.getWidth(), r.height / (double) comp.getHeight());
					Item.printComp(cg, comp);
					cg.dispose();
				}
			}
		}
		// The canvas is drawn outside the print branch, so it comes after the page both on screen
		// and in print.
		Canvas canvas = document.getCanvas(index);
		if (canvas != null) {
			canvas.paint(g);
		}
	}

	private void play(int op, DataInputStream c, Graphics2D g, ArrayList contexts, ArrayList transforms) throws IOException {
		switch (op) {
		case 5:
			g.drawString(readString(c), c.readFloat(), c.readFloat());
			break;
		case 56: {
			// Only the glyphs are drawn: the text and the next 16 bytes are read past.
			readString(c);
			c.skipBytes(16);
			// The size is stored in thousandths; 12000 gives a scale of 12.0.
			double size = c.readInt() / 1000.0;
			// Each glyph takes three floats (glyph id, x, y), so the float count is divided by 3;
			// a count of 9 draws 3 glyphs.
			for (int n = c.readInt() / 3; n > 0; n--) {
				Shape glyph = document.getGlyph((int) c.readFloat());
				// Scaling is applied before the translation, so the outline is sized around its
				// own origin and then placed at x, y.
				AffineTransform at = AffineTransform.getTranslateInstance(c.readFloat(), c.readFloat());
				at.scale(size, size);
				// A glyph the document lacks is skipped; its floats are already read, so the
				// following glyphs stay aligned.
				if (glyph != null) {
					g.fill(at.createTransformedShape(glyph));
				}
			}
			break;
		}
		case 9:
		case 10:
		case 23: {
			Shape s = document.getShape(c.readInt());
			if (s != null) {
				if (op == 9) {
					g.draw(s);
				} else if (op == 10) {
					g.fill(s);
				} else {
					// A clip intersects with the current one, unlike opcode 31 below, which
					// replaces it; a null shape for 31 removes the clip.
					g.clip(s);
				}
			}
			break;
		}
		case 31:
			g.setClip(document.getShape(c.readInt()));
			break;
		case 11:
			// Only kind 0 carries a rule and an alpha; any other kind leaves the composite
			// unchanged.
			if (c.readInt() == 0) {
				g.setComposite(AlphaComposite.getInstance(c.readInt(), c.readFloat()));
			}
			break;
		case 12: {
			Paint p = readPaint(c);
			// A null paint (an unknown kind or a missing texture image) keeps the current paint.
			if (p != null) {
				g.setPaint(p);
			}
			break;
		}
		case 13:
			readStroke(c, g);
			break;
		case 14:
			g.translate(c.readInt(), c.readInt());
			break;
		case 15:
			g.translate(c.readDouble(), c.readDouble());
			break;
		case 16:
			g.rotate(c.readDouble());
			break;
		case 17:
			g.rotate(c.readDouble(), c.readDouble(), c.readDouble());
			break;
		case 18:
			g.scale(c.readDouble(), c.readDouble());
			break;
		case 19:
			g.shear(c.readDouble(), c.readDouble());
			break;
		case 20: {
			AffineTransform t = readTransform(c);
			if (t != null) {
				g.transform(t);
			}
			break;
		}
		case 21: {
			int t = c.readInt();
			// An index outside the list of saved transforms is ignored.
			if (t >= 0 && t < transforms.size()) {
				g.setTransform((AffineTransform) transforms.get(t));
			}
			break;
		}
		case 58: {
			// mirrors the recorder's list, so that setTransform finds the same positions
			AffineTransform t = g.getTransform();
			// indexOf compares with equals, so an equal transform is stored once. Entries are only
			// appended, so their positions never shift.
			if (transforms.indexOf(t) < 0) {
				transforms.add(t);
			}
			break;
		}
		case 22:
			g.setBackground(readColor(c));
			break;
		case 24:
			// The new context starts from g's state at this point of the page, not from base.
			contexts.add(g.create());
			break;
		case 25:
			g.setColor(readColor(c));
			break;
		case 26:
			g.setPaintMode();
			break;
		case 27:
			g.setXORMode(readColor(c));
			break;
		case 28:
			// A flag of 1 means a font follows as name, style and size.
			if (c.readByte() == 1) {
				g.setFont(FontUtil.getFont(readString(c), c.readInt(), c.readInt()));
			}
			break;
		case 29:
			g.clipRect(c.readInt(), c.readInt(), c.readInt(), c.readInt());
			break;
		case 30:
			g.setClip(c.readInt(), c.readInt(), c.readInt(), c.readInt());
			break;
		case 32:
			g.copyArea(c.readInt(), c.readInt(), c.readInt(), c.readInt(), c.readInt(), c.readInt());
			break;
		case 33:
			g.drawLine(c.readInt(), c.readInt(), c.readInt(), c.readInt());
			break;
		case 34:
			g.fillRect(c.readInt(), c.readInt(), c.readInt(), c.readInt());
			break;
		case 35:
			g.clearRect(c.readInt(), c.readInt(), c.readInt(), c.readInt());
			break;
		case 36:
			g.drawRoundRect(c.readInt(), c.readInt(), c.readInt(), c.readInt(), c.readInt(), c.readInt());
			break;
		case 37:
			g.fillRoundRect(c.readInt(), c.readInt(), c.readInt(), c.readInt(), c.readInt(), c.readInt());
			break;
		case 38:
			g.drawOval(c.readInt(), c.readInt(), c.readInt(), c.readInt());
			break;
		case 39:
			g.fillOval(c.readInt(), c.readInt(), c.readInt(), c.readInt());
			break;
		case 40:
			g.drawArc(c.readInt(), c.readInt(), c.readInt(), c.readInt(), c.readInt(), c.readInt());
			break;
		case 41:
			g.fillArc(c.readInt(), c.readInt(), c.readInt(), c.readInt(), c.readInt(), c.readInt());
			break;
		case 42:
		case 43:
		case 44: {
			int n = c.readInt();
			// All n x values come first, then all n y values.
			int[] x = new int[n], y = new int[n];
			for (int i = 0; i < n; i++) {
				x[i] = c.readInt();
			}
			for (int i = 0; i < n; i++) {
				y[i] = c.readInt();
			}
			if (op == 42) {
				g.drawPolyline(x, y, n);
			} else if (op == 43) {
				g.drawPolygon(x, y, n);
			} else {
				g.fillPolygon(x, y, n);
			}
			break;
		}
		case 45:
		case 53: {
			BufferedImage image = document.getImage(c.readInt());
			// The transform is read before the null check, so the operands are consumed in either
			// case.
			AffineTransform t = readTransform(c);
			if (image != null) {
				g.drawImage(image, t, null);
			}
			break;
		}
		case 46:
		case 48:
		case 52: {
			BufferedImage image = document.getImage(c.readInt());
			int x = c.readInt(), y = c.readInt();
			// Only opcode 48 carries a background color.
			Color bg = op == 48 ? readColor(c) : null;
			if (image != null) {
				g.drawImage(image, x, y, bg, null);
			}
			break;
		}
		case 47:
		case 49: {
			BufferedImage image = document.getImage(c.readInt());
			int x = c.readInt(), y = c.readInt(), w = c.readInt(), h = c.readInt();
			Color bg = op == 49 ? readColor(c) : null;
			if (image != null) {
				g.drawImage(image, x, y, w, h, bg, null);
			}
			break;
		}
		case 50:
		case 51: {
			BufferedImage image = document.getImage(c.readInt());
			// These are the destination corners x1, y1, x2, y2 followed by the source corners, in
			// the order Graphics.drawImage takes them.
			int[] v = new int[8];
			for (int i = 0; i < 8; i++) {
				v[i] = c.readInt();
			}
			Color bg = op == 51 ? readColor(c) : null;
			if (image != null) {
				g.drawImage(image, v[0], v[1], v[2], v[3], v[4], v[5], v[6], v[7], bg, null);
			}
			break;
		}
		}
	}

	private Paint readPaint(DataInputStream c) throws IOException {
		// Kinds are 0 color, 1 texture, 2 two-color gradient, 4 linear and 5 radial multi-stop
		// gradient; any other kind returns null.
		int kind = c.readInt();
		if (kind == 0) {
			return readColor(c);
		} else if (kind == 1) {
			BufferedImage image = document.getImage(c.readInt());
			Rectangle2D anchor = new Rectangle2D.Double(c.readDouble(), c.readDouble(), c.readDouble(), c.readDouble());
			return image == null ? null : new TexturePaint(image, anchor);
		} else if (kind == 2) {
			float x1 = c.readFloat(), y1 = c.readFloat();
			Color c1 = readColor(c);
			float x2 = c.readFloat(), y2 = c.readFloat();
			Color c2 = readColor(c);
			return new GradientPaint(x1, y1, c1, x2, y2, c2, c.readBoolean());
		} else if (kind == 4 || kind == 5) {
			// A linear gradient stores start x, y and end x, y; a radial one stores center x, y,
			// radius and focus x, y.
			float[] v = new float[kind == 4 ? 4 : 5];
			for (int i = 0; i < v.length; i++) {
				v[i] = c.readFloat();
			}
			int n = c.readInt();
			float[] fractions = new float[n];
			Color[] colors = new Color[n];
			for (int i = 0; i < n; i++) {
				fractions[i] = c.readFloat();
				colors[i] = readColor(c);
			}
			// The cycle method and color space are stored as enum ordinals and looked up in
			// values().
			MultipleGradientPaint.CycleMethod cycle = MultipleGradientPaint.CycleMethod.values()[c.readInt()];
			MultipleGradientPaint.ColorSpaceType space = MultipleGradientPaint.ColorSpaceType.values()[c.readInt()];
			AffineTransform t = readTransform(c);
			if (kind == 4) {
				return new LinearGradientPaint(new Point2D.Float(v[0], v[1]), new Point2D.Float(v[2], v[3]), fractions, colors, cycle, space, t);
			}
			return new RadialGradientPaint(new Point2D.Float(v[0], v[1]), v[2], new Point2D.Float(v[3], v[4]), fractions, colors, cycle, space, t);
		}
		return null;
	}

	/**
	 * 1 basic stroke, 2 text stroke, 3 pattern stroke (its pattern already scaled to its height).
	 */
	private void readStroke(DataInputStream c, Graphics2D g) throws IOException {
		int kind = c.readByte();
		if (kind == 1) {
			float width = c.readFloat();
			int cap = c.readInt(), join = c.readInt();
			float miter = c.readFloat();
			// An empty dash array is passed on as null, meaning a solid line, because BasicStroke
			// rejects an empty array. The float read last is the dash phase, which is present even
			// without dashes.
			float[] dashes = new float[c.readInt()];
			for (int i = 0; i < dashes.length; i++) {
				dashes[i] = c.readFloat();
			}
			g.setStroke(new BasicStroke(width, cap, join, miter, dashes.length > 0 ? dashes : null, c.readFloat()));
		} else if (kind == 2) {
			String text = readString(c);
			// A flag byte of 1 means the text stroke has its own font; otherwise the context's
			// current font is used.
			java.awt.Font font = c.readByte() == 1 ? FontUtil.getFont(readString(c), c.readInt(), c.readInt()) : g.getFont();
			g.setStroke(new ShapeStroke(text, font, c.readBoolean(), c.readBoolean()));
		} else if (kind == 3) {
			Shape pattern = document.getShape(c.readInt());
			if (pattern != null) {
				// The pattern's height is taken from its bounds, since the pattern is stored
				// already scaled to it.
				g.setStroke(new ShapeStroke(pattern, (float) pattern.getBounds2D().getHeight()));
			}
		}
	}

	static String readString(DataInputStream in) throws IOException {
		// An int byte count is followed by that many UTF-8 bytes; a count of 0 gives "".
		byte[] b = new byte[in.readInt()];
		in.readFully(b);
		return new String(b, "UTF-8");
	}

	private static Color readColor(DataInputStream in) throws IOException {
		if (in.readByte() == 0) {
			return null;
		}
		// Masking turns the signed bytes into 0 to 255, so a byte of -1 becomes 255; the order is
		// red, green, blue, alpha.
		return new Color(in.readByte() & 0xff, in.readByte() & 0xff, in.readByte() & 0xff, in.readByte() & 0xff);
	}

	private static AffineTransform readTransform(DataInputStream in) throws IOException {
		if (in.readByte() == 0) {
			return null;
		}
		double[] m = new double[6];
		for (int i = 0; i < 6; i++) {
			// The six values are in the order AffineTransform(double[]) takes them: m00, m10, m01,
			// m11, m02, m12.
			m[i] = in.readDouble();
		}
		return new AffineTransform(m);
	}
}
