package com.hg.xdoc;

import java.awt.image.BufferedImage;

/**
 * An image filter plug-in. Classes named in the property doc.xImgFilter (comma-separated) are
 * created by their no-argument constructor; a filter whose name matches a style's filter name is
 * used before the built-in ones.
 */
public interface XImgFilter {

	/**
	 * The filter name that styles use.
	 */
	public String getName();

	/**
	 * Returns the filtered image; param is the style's parameter text ("" when none).
	 */
	public BufferedImage filter(BufferedImage img, String param);
}
