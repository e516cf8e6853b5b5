/*
 * Recognises pattern fill names and turns an image into a TexturePaint whose tiles keep the
 * image's pixel size.
 */
package com.hg.doc;

import java.awt.Rectangle;
import java.awt.TexturePaint;
import java.awt.image.BufferedImage;

/**
 * A fill that repeats its image at the image's own size from the top-left corner of the area:
 * the pattern fills (named images "@p..." or "&p...", with or without the duotone '$') and the
 * "repeat" fill of any image.
 */
public class PatternPaint {

	private final String fill;

	public PatternPaint(String fill) {
		this.fill = fill;
	}

	/**
	 * The PatternPaint of a pattern fill, or null for any other fill.
	 */
	public static PatternPaint forFill(String fill) {
		if (fill == null)
			return null;
		// The duotone '$' is ignored only for the test: "$@p3" is checked as "@p3" and matches,
		// and toString still returns "$@p3".
		String name = fill.startsWith("$") ? fill.substring(1) : fill;
		return name.startsWith("@p") || name.startsWith("&p") ? new PatternPaint(fill) : null;
	}

	/**
	 * The image repeated over an area of w by h; the area only bounds what is painted, the tiles
	 * keep the image's size.
	 */
	public TexturePaint toPaint(BufferedImage image, int w, int h) {
		// The anchor rectangle sits at the user-space origin with the image's size. Tiles
		// therefore line up with the graphics origin at a 1:1 size, and w and h do not change the
		// tiling.
		return new TexturePaint(image, new Rectangle(0, 0, image.getWidth(), image.getHeight()));
	}

	public String toString() {
		return fill;
	}
}
