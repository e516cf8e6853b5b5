package com.beldarex.doc;

import com.hg.util.StringUtil;

import java.awt.image.BufferedImage;
import java.util.HashMap;

/**
 * An image element: the picture of src (a path, URL or data URL) drawn in the element's box.
 */
public class ImageBox extends PropertyMap {
	/** Scale the picture to fit the box, keeping its proportions. */
	public static final String SCALE_FIT = "fit";
	/** The picture stretched to the box. */
	public static final String FIT_DEFAULT = "";

	public String src;
	/** How the picture fills the box; "" stretches it. */
	public String scaleMode;
	/** The part of the picture shown, "x,y,w,h" in its pixels; "" for all of it. */
	public String crop;
	/** The picture when it is given already decoded; it is used before src. */
	public BufferedImage image;

	public ImageBox(Document2 doc) {
		super(doc);
	}

	public ImageBox(Document2 doc, HashMap map) {
		super(doc, map);
	}

	protected void initDefaults() {
		super.initDefaults();
		type = "img";
		src = "";
		scaleMode = FIT_DEFAULT;
		crop = "";
	}

	public void load(HashMap map) {
		super.load(map);
		src = StringUtil.getString(map, "src", src);
		scaleMode = StringUtil.getString(map, "scaleMode", scaleMode);
		crop = StringUtil.getString(map, "crop", crop);
	}

	public HashMap toMap() {
		HashMap map = super.toMap();
		map.put("src", src);
		map.put("scaleMode", scaleMode);
		map.put("crop", crop);
		return map;
	}

	protected ContentNode createCopy(Document2 doc) {
		ImageBox copy = new ImageBox(doc, toMap());
		copy.image = image;
		return copy;
	}
}
