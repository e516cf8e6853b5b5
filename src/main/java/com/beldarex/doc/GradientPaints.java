/*
 * Turns a gradient group and variant into a Paint for a rectangle. The linear groups pick two
 * corner or edge points and swap the colours for variants 1 and 3. For variants 2 and 3 the
 * gradient ends at the midpoint and cycles, so it runs out and back. Group 4 goes to the radial
 * case. paint sets the result on the Graphics2D and fills the rectangle, leaving that paint in
 * place.
 */
package com.beldarex.doc;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.RadialGradientPaint;
import java.awt.Rectangle;
import java.awt.geom.Point2D;

/**
 * The 20 gradient patterns: five groups (0 left to right, 1 top to bottom, 2 top-left to
 * bottom-right, 3 top-right to bottom-left, 4 radial) of four variants each (0 c1 to c2, 1 c2 to
 * c1, 2 c1 to c2 and back to c1, 3 c2 to c1 and back to c2; radial: from the centre, the same
 * reversed, from the top-left corner, from the bottom-right corner). Any other group or variant
 * gives c1 alone.
 */
public class GradientPaints {

	public static Paint createPaint(Rectangle r, int group, int variant, Color c1, Color c2) {
		// Checked before the group, so a bad variant gives c1 even for the radial group.
		if (variant < 0 || variant > 3) {
			return c1;
		}
		Point2D p1, p2;
		switch (group) {
		case 0:
			p1 = new Point2D.Double(r.x, r.y);
			p2 = new Point2D.Double(r.x + r.width, r.y);
			break;
		case 1:
			p1 = new Point2D.Double(r.x, r.y);
			p2 = new Point2D.Double(r.x, r.y + r.height);
			break;
		case 2:
			p1 = new Point2D.Double(r.x, r.y);
			p2 = new Point2D.Double(r.x + r.width, r.y + r.height);
			break;
		case 3:
			p1 = new Point2D.Double(r.x + r.width, r.y);
			p2 = new Point2D.Double(r.x, r.y + r.height);
			break;
		case 4:
			return radial(r, variant, c1, c2);
		default:
			return c1;
		}
		Color from = variant == 0 || variant == 2 ? c1 : c2;
		// from is c1 for variants 0 and 2 and c2 for 1 and 3; to is always the other colour.
		Color to = from == c1 ? c2 : c1;
		if (variant >= 2) {
			// cyclic from the start to the middle gives from, to, from across the whole rectangle
			p2 = new Point2D.Double((p1.getX() + p2.getX()) / 2, (p1.getY() + p2.getY()) / 2);
			// For r at (0,0), 100 wide, in group 0, p2 becomes (50,0), so from sits at x 0 and x
			// 100 and to sits at x 50.
			return new GradientPaint(p1, from, p2, to, true);
		}
		return new GradientPaint(p1, from, p2, to);
	}

	private static Paint radial(Rectangle r, int variant, Color c1, Color c2) {
		Point2D centre;
		float radius;
		if (variant < 2) {
			centre = new Point2D.Double(r.getCenterX(), r.getCenterY());
			// Half the diagonal reaches the corners: a 30 by 40 box has a diagonal of 50 and a
			// radius of 25. A corner centre needs the whole diagonal, 50.
			radius = (float) (Math.hypot(r.width, r.height) / 2);
		} else {
			centre = variant == 2 ? new Point2D.Double(r.x, r.y) : new Point2D.Double(r.x + r.width, r.y + r.height);
			radius = (float) Math.hypot(r.width, r.height);
		}
		// Variant 1 reverses the colours; variants 2 and 3 keep c1 at the corner centre.
		Color[] colors = variant == 1 ? new Color[] { c2, c1 } : new Color[] { c1, c2 };
		// The radius must be positive, so an empty rectangle still gets 1.
		return new RadialGradientPaint(centre, Math.max(radius, 1f), new float[] { 0f, 1f }, colors);
	}

	/**
	 * Fills r with the pattern.
	 */
	public static void paint(Graphics2D g, int group, int variant, Rectangle r, Color c1, Color c2) {
		g.setPaint(createPaint(r, group, variant, c1, c2));
		g.fill(r);
	}
}
