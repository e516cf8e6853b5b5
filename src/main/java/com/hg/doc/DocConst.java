package com.hg.doc;

/**
 * How an image fills an area (the name given to ImageLoader.createPaint): the same words the
 * elements' drawType uses ("fact" keeps the size, "adjust" fits it, with "left", "top",
 * "right" or "bottom" at its end to push it to that side). Any other name stretches the image.
 */
public class DocConst {

	/** Tiles a whole number of copies over the area, each stretched a little to fit. */
	public static final String FILL_TILE = "tile";
	/** Tiles the image at its own size from the top-left corner. */
	public static final String FILL_REPEAT = "repeat";
	/** Tiles the image and its mirror images, so neighbouring copies meet at their edges. */
	public static final String FILL_MIRROR = "mirror";
	/** The image at its size in the middle; fitted when it is larger than the area. */
	public static final String FILL_CENTER = "center";
	/** The image at its size at the top-left corner. */
	public static final String FILL_ORIGINAL = "fact";
	/** Prefix: fitted without distortion, centred or pushed to the side the name ends with. */
	public static final String FILL_ALIGN = "adjust";
}
