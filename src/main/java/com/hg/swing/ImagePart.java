/*
 * Holds an image plus an id that is set later, and compares parts by their pixels, so a set or map
 * of parts keeps one entry for identical images.
 */
package com.hg.swing;

import java.awt.image.BufferedImage;
import java.util.Arrays;

/**
 * An image of a Word package under its relationship id. Parts with the same pixels are equal.
 */
public class ImagePart {

	public BufferedImage image;
	private String id;

	public ImagePart(BufferedImage image) {
		this.image = image;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	/** The part's file name in the media folder. */
	public String getFileName() {
		// An id of "3" gives "image_3.png".
		return "image_" + id + ".png";
	}

	private int[] pixels() {
		// Reads all pixels as ARGB ints, row by row, into a new array on each call.
		return image.getRGB(0, 0, image.getWidth(), image.getHeight(), null, 0, image.getWidth());
	}

	public boolean equals(Object o) {
		if (!(o instanceof ImagePart)) {
			return false;
		}
		BufferedImage other = ((ImagePart) o).image;
		// Sizes are compared first, so pixel arrays are only read for images of equal size.
		return other.getWidth() == image.getWidth() && other.getHeight() == image.getHeight()
				&& Arrays.equals(pixels(), ((ImagePart) o).pixels());
	}

	public int hashCode() {
		// Uses only the size, so equal parts always hash alike; a 16x16 image gives 16*31+16 =
		// 512.
		return image.getWidth() * 31 + image.getHeight();
	}
}
