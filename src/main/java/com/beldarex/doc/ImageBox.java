/*
 * The model of an image element. It keeps src, scale mode and crop as attributes and may hold an
 * already decoded picture. layout sizes an autosize box from the cropped picture, and paintContent
 * draws that crop into the box, stretched or fitted, before handing on to the base painting.
 */
package com.beldarex.doc;

import com.hg.doc.ImageLoader;
import com.hg.util.StringUtil;

import java.awt.image.BufferedImage;
import java.util.HashMap;
import java.awt.Graphics2D;
import java.awt.Rectangle;

/**
 * An image element: the picture of src (a path, URL or data URL) drawn in the element's box.
 */
public class ImageBox extends PropertyMap {
	/** Scale the picture to fit the box, keeping its proportions. */
	public static final String SCALE_FIT = "fit";
	/** The picture stretched to the box. */
	public static final String FIT_DEFAULT = "";

	/**
	 * The picture's source as given; an empty string means there is no source.
	 */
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
		// Attributes missing from the map keep the values set by initDefaults.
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
		// The copy shares the same decoded image object instead of decoding src again.
		copy.image = image;
		return copy;
	}

	/** The picture: image, else the one src names. */
	public BufferedImage getImage() {
		// With no decoded image and an empty src, the result is null.
		return image != null || src.length() == 0 ? image : ImageLoader.resolveImage(document, src);
	}

	/** Called once src is set: lays the element out, so an autosize image takes the size of its picture. */
	public void onLoad() {
		layout();
	}

	/** An autosize image takes the size of its picture (its crop), the margins and border around it. */
	public void layout() {
		BufferedImage img = getImage();
		if (img != null && sizeMode.equals("autosize")) {
			Rectangle r = cropRect(img);
			// For example, a 100x50 crop with an inset of 5 gives a box of 110x60.
			width = r.width + 2 * getInset();
			height = r.height + 2 * getInset();
		}
		prepare();
	}

	private Rectangle cropRect(BufferedImage img) {
		Rectangle all = new Rectangle(0, 0, img.getWidth(), img.getHeight());
		// For example, "10,20,100,50" on an 80x60 picture gives the part from (10,20) sized 70x40;
		// parts that are not numbers count as 0.
		String[] p = crop.split(",");
		if (p.length < 4)
			return all;
		Rectangle r = new Rectangle(com.hg.util.IndexUtil.toInt(p[0].trim(), 0), com.hg.util.IndexUtil.toInt(p[1].trim(), 0),
				com.hg.util.IndexUtil.toInt(p[2].trim(), 0), com.hg.util.IndexUtil.toInt(p[3].trim(), 0)).intersection(all);
		// A crop wholly outside the picture, or of zero size, falls back to the whole picture.
		return r.isEmpty() ? all : r;
	}

	/**
	 * The picture (its crop) inside the margins and the border line, when one is drawn: stretched, or
	 * fitted and centred when scaleMode is "fit".
	 */
	public void paintContent(Graphics2D g) {
		BufferedImage img = getImage();
		if (img != null) {
			Rectangle r = cropRect(img);
			// When color is null only the margin is left around the picture; otherwise the full
			// inset from getInset is kept.
			int inset = color == null ? margin : getInset(), w = width - 2 * inset, h = height - 2 * inset, x = inset, y = inset;
			if (scaleMode.equals(SCALE_FIT) && r.width > 0 && r.height > 0) {
				// The smaller ratio keeps the whole crop visible; for a 200x100 area and a 100x100
				// crop, f is 1, so the picture is drawn 100x100 and moved 50 to the right.
				double f = Math.min(w / (double) r.width, h / (double) r.height);
				x += (w - (int) (r.width * f)) / 2;
				y += (h - (int) (r.height * f)) / 2;
				w = (int) (r.width * f);
				h = (int) (r.height * f);
			}
			// Maps the crop rectangle of the source onto the destination rectangle.
			g.drawImage(img, x, y, x + w, y + h, r.x, r.y, r.x + r.width, r.y + r.height, null);
		}
		super.paintContent(g);
	}
}
