package com.hg.doc;

import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.Area;
import java.awt.geom.GeneralPath;
import java.awt.image.BufferedImage;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Traces the dark part of an image into an outline in image pixels: the pixels whose luminance
 * is at or below the threshold (as ImageLoader's threshold image counts them), transparent
 * pixels counting as light.
 */
public class ShapeTracer {

	public static Shape trace(BufferedImage image, int threshold) {
		int w = image.getWidth();
		int h = image.getHeight();
		GeneralPath rects = new GeneralPath();
		// runs of the previous row: (start << 16 | end) -> first row, so a run repeated on the
		// next rows grows into one rectangle
		Map open = new HashMap();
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
				Object top = open.remove(key);
				next.put(key, top != null ? top : Integer.valueOf(y));
			}
			for (Iterator it = open.entrySet().iterator(); it.hasNext();) {
				Map.Entry e = (Map.Entry) it.next();
				int run = ((Integer) e.getKey()).intValue();
				int top = ((Integer) e.getValue()).intValue();
				rects.append(new Rectangle(run >>> 16, top, (run & 0xFFFF) - (run >>> 16), y - top), false);
			}
			open = next;
		}
		return new Area(rects);
	}

	private static boolean dark(int argb, int threshold) {
		if ((argb >>> 24) < 128)
			return false;
		return (((argb >> 16) & 0xFF) * 77 + ((argb >> 8) & 0xFF) * 151 + (argb & 0xFF) * 28) >> 8 <= threshold;
	}
}
