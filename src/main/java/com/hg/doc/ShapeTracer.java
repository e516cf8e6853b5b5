/*
 * Traces an image's dark area into an even-odd outline in two passes. trace sweeps the rows,
 * merging identical runs of dark pixels on consecutive rows into rectangles, and unions them
 * through Area. Each closed ring of that union is then split by addPolygon and reduced by the
 * recursive simplify to the corners needed within a 1-pixel tolerance. dark decides which pixels
 * count.
 */
package com.hg.doc;

import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.Area;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Traces the dark part of an image into an outline in image pixels: the pixels whose luminance
 * is at or below the threshold (as ImageLoader's threshold image counts them), transparent
 * pixels counting as light. The pixel staircase is straightened into lines that stay within a
 * pixel of it, so curves come out as polygons rather than single-pixel steps.
 */
public class ShapeTracer {

	public static Shape trace(BufferedImage image, int threshold) {
		int w = image.getWidth();
		int h = image.getHeight();
		GeneralPath rects = new GeneralPath();
		// runs of the previous row: (start << 16 | end) -> first row, so a run repeated on the
		// next rows grows into one rectangle
		Map open = new HashMap();
		// The loop goes one row past the image (y == h). There no runs are found, so every
		// rectangle still open is closed at the bottom edge.
		for (int y = 0; y <= h; y++) {
			Map next = new HashMap();
			int x = 0;
			while (y < h && x < w) {
				if (!dark(image.getRGB(x, y), threshold)) {
					x++;
					continue;
				}
				int start = x;
				while (x < w && dark(image.getRGB(x, y), threshold))
					x++;
				Integer key = Integer.valueOf(start << 16 | x);
				// A run with exactly the same start and end as a run in the previous row keeps
				// that run's top row. Any other run starts a new rectangle at y.
				Object top = open.remove(key);
				next.put(key, top != null ? top : Integer.valueOf(y));
			}
			// Runs of the previous row that were not continued are emitted as rectangles from
			// their top row down to, but not including, y.
			for (Iterator it = open.entrySet().iterator(); it.hasNext();) {
				Map.Entry e = (Map.Entry) it.next();
				int run = ((Integer) e.getKey()).intValue();
				int top = ((Integer) e.getValue()).intValue();
				rects.append(new Rectangle(run >>> 16, top, (run & 0xFFFF) - (run >>> 16), y - top), false);
			}
			open = next;
		}
		GeneralPath outline = new GeneralPath(GeneralPath.WIND_EVEN_ODD);
		ArrayList points = new ArrayList();
		float[] c = new float[6];
		// The union of rectangles has only straight segments, so c[0] and c[1] hold each move or
		// line point, and each SEG_CLOSE ends one ring.
		for (PathIterator it = new Area(rects).getPathIterator(null); !it.isDone(); it.next()) {
			int type = it.currentSegment(c);
			if (type == PathIterator.SEG_CLOSE) {
				addPolygon(outline, points);
				points.clear();
			} else {
				points.add(new Point2D.Float(c[0], c[1]));
			}
		}
		return outline;
	}

	private static void addPolygon(GeneralPath path, ArrayList points) {
		// Fewer than 3 points cannot enclose an area, so such a ring is dropped.
		if (points.size() < 3)
			return;
		// split the ring at the point farthest from the first, and straighten both halves
		Point2D first = (Point2D) points.get(0);
		int far = 0;
		for (int i = 1; i < points.size(); i++) {
			if (first.distance((Point2D) points.get(i)) > first.distance((Point2D) points.get(far)))
				far = i;
		}
		// The first point is appended as the ring's end so the second half closes back to the
		// start. Without the split at the farthest point, simplify would see a zero-length chord
		// from first to first.
		points.add(first);
		ArrayList kept = new ArrayList();
		kept.add(first);
		simplify(points, 0, far, kept);
		simplify(points, far, points.size() - 1, kept);
		path.moveTo((float) first.getX(), (float) first.getY());
		// The last kept point is the appended first point again. It is skipped because closePath
		// draws that edge.
		for (int i = 1; i < kept.size() - 1; i++)
			path.lineTo((float) ((Point2D) kept.get(i)).getX(), (float) ((Point2D) kept.get(i)).getY());
		path.closePath();
	}

	/** Douglas-Peucker: adds the kept points after from, up to and with to. */
	private static void simplify(ArrayList points, int from, int to, ArrayList kept) {
		Point2D a = (Point2D) points.get(from);
		Point2D b = (Point2D) points.get(to);
		int worst = -1;
		// The tolerance is 1 pixel. A point is kept only if it lies more than 1.0 from the chord,
		// so one-pixel stairs collapse into straight lines.
		double max = 1.0;
		for (int i = from + 1; i < to; i++) {
			double d = new Line2D.Double(a, b).ptSegDist((Point2D) points.get(i));
			if (d > max) {
				max = d;
				worst = i;
			}
		}
		// The split index belongs to both halves. Each half adds only the points after its start,
		// so no point is added twice.
		if (worst >= 0) {
			simplify(points, from, worst, kept);
			simplify(points, worst, to, kept);
		} else {
			kept.add(b);
		}
	}

	private static boolean dark(int argb, int threshold) {
		// Alpha below 128 counts as light, whatever the colour.
		if ((argb >>> 24) < 128)
			return false;
		// The weights 77, 151 and 28 sum to 256, so >> 8 gives a luminance from 0 to 255. White
		// gives 255 and black gives 0, so threshold 127 marks only the darker half as dark.
		return (((argb >> 16) & 0xFF) * 77 + ((argb >> 8) & 0xFF) * 151 + (argb & 0xFF) * 28) >> 8 <= threshold;
	}
}
