/*
 * Holds one point's coordinates and whether it is a control point; the two-argument constructor
 * makes an ordinary point.
 */
package com.beldarex.doc;

/**
 * A point of a path edited in the ShapeEditor; a control point is an off-curve point of the quad or
 * cubic segment it starts.
 */
public class PathPoint {

	public double x;
	public double y;
	public boolean control;

	public PathPoint(double x, double y) {
		this(x, y, false);
	}

	public PathPoint(double x, double y, boolean control) {
		this.x = x;
		this.y = y;
		this.control = control;
	}
}
