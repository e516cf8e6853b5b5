/*
 * Converts a BufferedImage into data URL text through ImageLoader, so it can be stored as an
 * attribute value.
 */
package com.beldarex.doc;

import com.hg.doc.ImageLoader;

import java.awt.image.BufferedImage;

/**
 * Pictures kept in an element's attributes.
 */
public class ColorHelper {

	/** The picture as a data URL: PNG where it has transparency, else JPEG. */
	public static String encode(BufferedImage image) {
		return ImageLoader.toDataUrl(image, 1200);
	}
}
