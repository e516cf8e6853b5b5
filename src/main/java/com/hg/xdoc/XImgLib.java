package com.hg.xdoc;

import java.awt.image.BufferedImage;

/**
 * An image library plug-in. Classes named in the property doc.xImgLib (comma-separated) are
 * created by their no-argument constructor; an image name "x" + getName() + "_" + rest is asked
 * of the library as getImg(rest).
 */
public interface XImgLib {

	/**
	 * The library name, the prefix of its image names.
	 */
	public String getName();

	/**
	 * The image of that name in this library, or null when it has none.
	 */
	public BufferedImage getImg(String name);
}
