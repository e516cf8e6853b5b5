/*
 * Loads, converts and encodes raster images for document rendering, and builds texture paints for
 * fills. resolveStyledImage is the main entry: it expands tags in a path string, strips its prefix
 * markers, and picks a source by the first character. The sources are named library images, inline
 * box markup, data URLs, or a stream read through readImageCached, with an optional duotone
 * recolor at the end. Shared static state is the lazily built imgLibs list and the imgCache, which
 * is used only while useImgCache is true. Most pixel helpers compute luminance as (77·R + 151·G +
 * 28·B) >> 8, whose weights sum to 256, so the result stays in 0..255.
 */
package com.hg.doc;

import com.beldarex.doc.Document2;
import com.beldarex.doc.ErrorPainter;
import com.beldarex.doc.PropertyMap;
import com.beldarex.doc.ImageFilters2;
import com.hg.util.ClsUtil;
import com.hg.util.HgLogger;
import com.hg.util.SysMgr;
import com.hg.xdoc.XImgLib;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.TexturePaint;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

public class ImageLoader {
	
	/**
	 * Checked on every readImageCached call, so changing it takes effect at the next read; when
	 * false, images are re-read from their source each time.
	 */
	public static boolean useImgCache = false;
	/**
	 * Created on the first cached read and keyed by the path string after resolveStyledImage has
	 * stripped its prefix markers.
	 */
	private static com.hg.util.TimedCache imgCache;

	/**
	 * Holds the LCD text hint when the running JVM has that field, otherwise null;
	 * applyRenderHints falls back to plain text antialiasing when it is null.
	 */
	public static Object antialiasHint = null;
	static
	{
		// LCD text antialiasing is looked up reflectively, it is not available on every JVM
		try {
			// The field is static, so the object argument to Field.get is ignored; any failure,
			// including a missing field, leaves the hint null.
			antialiasHint = RenderingHints.class.getField("VALUE_TEXT_ANTIALIAS_LCD_HRGB").get(RenderingHints.class);
		} catch (Throwable t1) {
			antialiasHint = null;
		}
	}
	
	/**
	 * Every failure is swallowed, so callers only ever see null for an unreadable path. A failed
	 * read under the cache is not stored, because put runs after readStream succeeds, so it is
	 * retried on the next call.
	 */
	private static BufferedImage readImageCached(String path) {
		BufferedImage bimg = null;
		try {
			if (useImgCache) {
				if (imgCache == null)
					imgCache = new com.hg.util.TimedCache(60000L);
				bimg = (BufferedImage)imgCache.get(path);
				if (bimg == null) {
					try {
						// Only data:image/svg URLs and paths ending in .svg go to the SVG
						// renderer; everything else is decoded by ImageIO.
						if (!path.startsWith("data:image/svg") && !path.endsWith(".svg"))
							bimg = readStream(path, false);
						else if (path.startsWith("data:image/svg"))
							bimg = readStream(path, true);
						else
							bimg = readStream(path, true);
						imgCache.put(path, new com.hg.util.CacheEntry(bimg, 300000L));
					} catch (Exception ex) {
						
					}
				}
			} else {
				// Without the cache there is no SVG check, and the path is always handed to
				// ImageIO.
				bimg = readStream(path, false);
			}
		} catch (Throwable t1) {
		}
		return bimg;
	}

	/**
	 * svg chooses between reading the whole stream into SvgRenderer and decoding it with ImageIO;
	 * the finally block closes the stream even when decoding throws.
	 */
	private static BufferedImage readStream(String path, boolean svg) throws Exception {
		java.io.InputStream in = HeadingUtil.openStream(path);
		try {
			return svg ? SvgRenderer.render(com.hg.util.HttpUtil.readAll(in)) : ImageIO.read(in);
		} finally {
			if (in != null)
				in.close();
		}
	}

	/**
	 * Same as resolveStyledImage with the default black and white duotone colors.
	 */
	public static BufferedImage resolveImage(Document2 d2, String imgPath) {
		return resolveStyledImage(d2, imgPath, null, null);
	}
	
	/**
	 * Null or empty paths give null. Tags are expanded first, so the prefix checks below see the
	 * substituted text. A leading "#" is dropped together with an optional "(...)" group. A
	 * leading "$" requests a duotone between darkcolor and lightcolor. After that, the first
	 * character picks the source, and any path that is still unresolved falls back to a stream
	 * read.
	 */
	public static BufferedImage resolveStyledImage(Document2 d2, String imgPath, Color darkcolor, Color lightcolor) {
		if (imgPath == null || imgPath.length() == 0)
			return null;
		String path = HeadingUtil.evalDbTags(d2, imgPath);
		if (darkcolor == null)
			darkcolor = Color.BLACK;
		if (lightcolor == null)
			lightcolor = Color.WHITE;
		if (path.startsWith("#"))
		{
			path = path.substring(1);
			// For example "#(abc)pic.png" becomes "(abc)pic.png" and then "pic.png"; a "(" with no
			// later ")" is kept as part of the path.
			if (path.length() > 0 && path.charAt(0) == '(' && path.indexOf(')') > 0)
				path = path.substring(path.indexOf(')') + 1);
		}
		boolean applyFilter = false;
		if (path.startsWith("$"))
		{
			path = path.substring(1);
			applyFilter = true;
		}
		BufferedImage bimg = null;
		// getImage never returns null, because it substitutes an empty 16x16 image, so this branch
		// always returns here. Its duotone is applied to the returned image directly, without the
		// copy made further down.
		if (path.startsWith("&") || path.startsWith("@") || path.startsWith("?"))
		{
			bimg = getImage(path.substring(1));
			if (bimg != null)
			{
				if (applyFilter)
					toDuotone(bimg, darkcolor, lightcolor);
				return bimg;
			}
		} else if (path.startsWith("<") || path.startsWith("{"))
		{
			// parseBox gets a fresh Document2 when no document was passed in.
			PropertyMap item = HeadingUtil.parseBox(d2 != null ? d2 : new Document2(), path);
			if (item != null)
				bimg = PropertyMap.toImage(item);
		} else if (path.startsWith("data:") || path.startsWith("BASE64:"))
		{
			bimg = decodeDataUrl(path);
		}
		// Runs only if no earlier branch produced an image, and is skipped while the path still
		// contains unexpanded "{%" or "${" template markers.
		if (bimg == null && path.length() > 0 && path.indexOf("{%") < 0 && path.indexOf("${") < 0)
		{
			try {
				bimg = readImageCached(path);
			} catch (Exception ex) {
				bimg = null;
			}
		}
		if (bimg != null)
		{
			if (applyFilter)
			{
				// The duotone is applied to a raster copy because toDuotone works in place, and
				// with the cache on, readImageCached returns the cached instance itself; the copy
				// keeps that instance unchanged.
				bimg = new BufferedImage(bimg.getColorModel(), bimg.copyData(null), bimg.isAlphaPremultiplied(), null);
				ImageLoader.toDuotone(bimg, darkcolor, lightcolor);
			}
		}
		return bimg;
	}
	
	/**
	 * Names starting with "x" are looked up in the external libraries as "x" + library name + "_"
	 * + image name. For example "xicons_save" asks the library named "icons" for "save", and the
	 * first library in list order whose prefix matches wins. Other names go through ImgLib.getImg,
	 * called reflectively. The result is never null: a miss yields a blank 16x16 TYPE_INT_ARGB
	 * image (type constant 2).
	 */
	public static BufferedImage getImage(String name) {
		BufferedImage bimg = null;
		if (name.startsWith("x")) {
			if (imgLibs == null)
				initImgLibs();
			String str = name.substring(1);
			for (int i1 = 0; i1 < imgLibs.size(); i1++) {
				try {
					XImgLib lib = (XImgLib)imgLibs.get(i1);
					if (str.startsWith(lib.getName() + "_")) {
						bimg = ((XImgLib)imgLibs.get(i1)).getImg(str
								.substring(lib.getName().length() + 1));
						break;
					}
				} catch (Throwable t1) {
					bimg = null;
				}
			}
		}
		else {
			try {
				bimg = (BufferedImage)ClsUtil.callStatic("com.hg.img.ImgLib", "getImg", new Class[] { String.class }, new Object[] { name });
			} catch (Exception ex) {
				bimg = null;
			}
		}
		if (bimg == null)
			bimg = new BufferedImage(16, 16, 2);
		return bimg;
	}
	
	/**
	 * A duotone from black to white, which maps each pixel to its luminance gray.
	 */
	public static void toGrayscale(BufferedImage bimg) {
		toDuotone(bimg, (Color)null, (Color)null);
	}
	
	/**
	 * Works in place and keeps each pixel's alpha. Luminance 0 maps to color1, luminance 255 maps
	 * to color2, and values in between are blended per channel. For example, a pure red pixel
	 * gives avg = 255·77 >> 8 = 76, so g ≈ 0.298, and the black-to-white blend yields gray 76.
	 */
	public static void toDuotone(BufferedImage bimg, Color color1, Color color2) {
		int imgWidth = bimg.getWidth();
		int imgHeight = bimg.getHeight();
		if (color1 == null)
			color1 = Color.black;
		if (color2 == null)
			color2 = Color.white;
		int r1 = color1.getRed();
		int g1 = color1.getGreen();
		int b1 = color1.getBlue();
		int r2 = color2.getRed();
		int g2 = color2.getGreen();
		int b2 = color2.getBlue();
		
		for (int i = 0; i < imgWidth; i++) {
			for (int j = 0; j < imgHeight; j++) {
				int rgba = bimg.getRGB(i, j);
				int rgb = 0;
				int alpha = (rgba >> 24) & 0xFF;
				int avg = (((rgba >> 16) & 0xFF) * 77 + ((rgba >> 8) & 0xFF) * 151 + (rgba & 0xFF) * 28) >> 8;
				double g = (avg / 255.0);
				rgb |= alpha << 24;
				rgb |= blend(r1, r2, g) << 16;
				rgb |= blend(g1, g2, g) << 8;
				rgb |= blend(b1, b2, g);
				bimg.setRGB(i, j, rgb);
			}
		}
	}
	
	/**
	 * Linear interpolation rounded to the nearest integer: factor 0 gives start and 1 gives
	 * finish. For example, blend(0, 255, 0.5) = 127.5, which rounds to 128.
	 */
	private static int blend(int start, int finish, double factor) {
		return (int)Math.round(start * (1.0 - factor) + finish * factor);
	}
	
	/**
	 * Null until initImgLibs runs; clearImgLibs resets it so that the next getImage or getImgLibs
	 * call rebuilds it from the system property.
	 */
	private static ArrayList imgLibs;

	/**
	 * Reads the comma-separated class names in "doc.xImgLib" and creates each one with its no-arg
	 * constructor. A class that fails is logged and skipped, so the list holds only loaded
	 * libraries, in property order, which is also getImage's search order. Names are used exactly
	 * as split, without trimming.
	 */
	public static void initImgLibs() {
		if (imgLibs == null) {
			imgLibs = new ArrayList();
			String s1 = SysMgr.getProperty("doc.xImgLib", "");
			if (s1.length() > 0) {
				String[] as = s1.split(",");
				for (int i = 0; i < as.length; i++) {
					try {
						imgLibs.add((XImgLib)Class.forName(as[i]).newInstance());
					} catch (Throwable t1) {
						HgLogger.error(
							com.hg.util.Messages.format("doc.InitExtImgError", as[i]),
							t1);
					}
				}
			}
		}
	}
	
	/**
	 * Asks ImgLib.getImgs reflectively; any failure, including the class or method being absent,
	 * yields an empty array.
	 */
	public static String[] listImgNames() {
		Class cls;
		try {
			cls = Class.forName("com.hg.img.ImgLib");
			Method method = cls.getDeclaredMethod("getImgs");
			return (String[]) method.invoke(null);
		} catch (Throwable t1) {
			return new String[0];
		}
	}
	
	/**
	 * Builds the list on first use; the returned list is the shared static instance.
	 */
	public static ArrayList getImgLibs() {
		if (imgLibs == null)
			initImgLibs();
		return imgLibs;
	}
	
	public static void clearImgLibs() {
		imgLibs = null;
	}
	
	/**
	 * Thin delegate to ImageFilters2.applyFilter.
	 */
	public static BufferedImage applyStyle(BufferedImage img, String style, String code) {
		return ImageFilters2.applyFilter(img, style, code);
	}
	
	/**
	 * With a tolerance of 0, pixels must equal src as full ARGB ints, alpha included.
	 */
	public static BufferedImage replaceColor(BufferedImage image, Color src, Color dest) {
		return replaceColorTolerant(image, src, dest, 0);
	}
	
	/**
	 * A TYPE_INT_ARGB input is modified in place and returned; any other type is first copied onto
	 * a new ARGB image. With diff > 0 each channel must lie strictly within diff of src, so diff
	 * 48 around red 200 matches 153..247. In that mode alpha is not compared, because Color(int)
	 * reads the pixel as opaque.
	 */
	public static BufferedImage replaceColorTolerant(BufferedImage image, Color src, Color dest, int diff) {
		BufferedImage ret;
		if (image.getType() == BufferedImage.TYPE_INT_ARGB) {
			ret = image;
		} else {
			ret = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_ARGB);
			ret.getGraphics().drawImage(image, 0, 0, null);
		}
		for (int i1 = 0; i1 < ret.getWidth(); i1++) {
			for (int i2 = 0; i2 < ret.getHeight(); i2++) {
				if (diff == 0) {
					if (ret.getRGB(i1, i2) == src.getRGB())
						ret.setRGB(i1, i2, dest.getRGB());
				} else {
					Color c1 = new Color(ret.getRGB(i1, i2));
					if (
						c1.getRed() > src.getRed() - diff && 
						c1.getRed() < src.getRed() + diff && 
						c1.getGreen() > src.getGreen() - diff &&
						c1.getGreen() < src.getGreen() + diff &&
						c1.getBlue() > src.getBlue() - diff &&
						c1.getBlue() < src.getBlue() + diff
					)
						ret.setRGB(i1, i2, dest.getRGB());
				}
			}
		}
		return ret;
	}
	
	public static BufferedImage makeColorTransparent(BufferedImage image, Color col) {
		// Near matches within 48 per channel become fully transparent white.
		return replaceColorTolerant(image, col, new Color(255, 255, 255, 0), 48);
	}
	
	// keeps only the border pixels of the dark regions
	private static byte[][] erode(BufferedImage image, int threshold) {
		int imgWidth = image.getWidth();
		int imgHeight = image.getHeight();
	
		// Arrays are indexed [column][row]: despite the names, y walks the width and x walks the
		// height. threshold marks dark pixels with 1.
		byte[][] result = new byte[imgWidth][imgHeight];
		byte[][] imgbuf = threshold(image, threshold);
		
		for (int y = 0; y < imgWidth; y++) {
			for (int x = 0; x < imgHeight; x++) {
				if (imgbuf[y][x] == 1) {
					// The image-edge tests come first in the chain, so the neighbour reads at
					// index −1 or +1 only happen for interior pixels. A dark pixel on the image
					// edge always counts as border.
					if (y == 0 || y == imgWidth - 1 || x == 0 || x == imgHeight - 1 ||
						imgbuf[y - 1][x - 1] == 0 ||
						imgbuf[y][x - 1] == 0 ||
						imgbuf[y + 1][x - 1] == 0 ||
						imgbuf[y - 1][x] == 0 ||
						imgbuf[y + 1][x] == 0 ||
						imgbuf[y - 1][x + 1] == 0 ||
						imgbuf[y][x + 1] == 0 ||
						imgbuf[y + 1][x + 1] == 0) {
						result[y][x] = 1;
					} else
						result[y][x] = 0;
				} else {
					result[y][x] = 0;
				}
			}
		}
		
		return result;
	}
	
	private static byte[][] threshold(BufferedImage image, int threshold) {
		// Marks a pixel 1 when its luminance is at or below threshold and 0 when it is brighter;
		// with threshold 128, a pixel of luminance 128 counts as dark.
		int imgWidth = image.getWidth();
		int imgHeight = image.getHeight();
	
		byte[][] buf = new byte[imgWidth][imgHeight];
		
		for (int y = 0; y < imgWidth; y++) {
			for (int x = 0; x < imgHeight; x++) {
				int rgba = image.getRGB(y, x);
				int avg = (((rgba >> 16) & 0xFF) * 77 + ((rgba >> 8) & 0xFF) * 151 + (rgba & 0xFF) * 28) >> 8;
				if (avg > threshold) {
					buf[y][x] = 0;
				} else {
					buf[y][x] = 1;
				}
			}
		}
		
		return buf;
	}
	
	/**
	 * Mask entries of 1 become c1 and all others c2. The output is opaque TYPE_INT_RGB, so alpha
	 * in either color is dropped, and mask must cover at least width by height.
	 */
	private static BufferedImage maskToImage(byte[][] mask, int width, int height, Color c1, Color c2) {
		int imgWidth = width;
		int imgHeight = height;
		
		BufferedImage result = new BufferedImage(imgWidth, imgHeight, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < imgWidth; y++) {
			for (int x = 0; x < imgHeight; x++) {
				if (mask[y][x] == 1) {
					result.setRGB(y, x, c1.getRGB());
				} else {
					result.setRGB(y, x, c2.getRGB());
				}
			}
		}
		return result;
	}
	
	/**
	 * Draws the eroded outline of the dark regions in c1 on a c2 background.
	 */
	public static BufferedImage erodedImage(BufferedImage image, int threshold, Color c1, Color c2) {
		int imgWidth = image.getWidth();
		int imgHeight = image.getHeight();
		return maskToImage(erode(image, threshold), imgWidth, imgHeight, c1, c2);
	}
	
	/**
	 * Draws the dark pixels in c1 and the rest in c2.
	 */
	public static BufferedImage thresholdImage(BufferedImage image, int threshold, Color c1, Color c2) {
		int imgWidth = image.getWidth();
		int imgHeight = image.getHeight();
		return maskToImage(threshold(image, threshold), imgWidth, imgHeight, c1, c2);
	}

	/**
	 * Uses a fixed cut where luminance below 128 is dark, unlike threshold, which treats values at
	 * or below its cut as dark. Equal colors would give a single-color image, so light is swapped
	 * for a distinct color. The output has an alpha channel only when either color is not fully
	 * opaque.
	 */
	public static BufferedImage binarize(BufferedImage image, Color dark, Color light) {
		int imgWidth = image.getWidth();
		int imgHeight = image.getHeight();
		// both colors equal would give a blank image
		if (dark.equals(light))
			light = com.hg.util.TextFormat.distinctColor(light);
		boolean alpha = dark.getAlpha() != 255 || light.getAlpha() != 255;
		BufferedImage result = new BufferedImage(imgWidth, imgHeight, alpha ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < imgWidth; x++) {
			for (int y = 0; y < imgHeight; y++) {
				int rgba = image.getRGB(x, y);
				int avg = (((rgba >> 16) & 0xFF) * 77 + ((rgba >> 8) & 0xFF) * 151 + (rgba & 0xFF) * 28) >> 8;
				result.setRGB(x, y, avg < 128 ? dark.getRGB() : light.getRGB());
			}
		}
		return result;
	}

	/**
	 * flags is passed to scaleDown as the maximum side length. Images of an alpha type become PNG;
	 * all others are written as JPEG at quality 0.9 through an explicit writer. Any exception is
	 * logged and gives "", including the NoSuchElementException when no JPEG writer exists.
	 */
	public static String toDataUrl(Image img, int flags) {
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			BufferedImage target = scaleDown(toBufferedImage(img), flags);
			String format = "";
			if (hasAlpha(target)) {
				format = "png";
				baos = new ByteArrayOutputStream();
				ImageIO.write(target, format, baos);
			} else {
				format = "jpg";
				baos = new ByteArrayOutputStream();
				ImageWriter writer = (ImageWriter) ImageIO.getImageWritersByFormatName("jpeg").next();
				ImageWriteParam param = writer.getDefaultWriteParam();
				param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
				param.setCompressionQuality(0.9f);
				ImageOutputStream ios = ImageIO.createImageOutputStream(baos);
				writer.setOutput(ios);
				writer.write(null, new IIOImage(target, null, null), param);
				ios.close();
			}
			return new StringBuffer("data:image/").append(format).append(";base64,").append(com.hg.util.HexUtil.encodeBase64(baos.toByteArray())).toString();
		} catch (Exception ex) {
			HgLogger.error(ex);
			return "";
		}
	}

	public static String toPngDataUrl(Image img) {
		// The default maximum side length is 1200 pixels.
		return toPngDataUrl(img, 1200);
	}

	/**
	 * Only the write is guarded: a write failure still returns a data URL with an empty payload,
	 * while exceptions from the conversion or scaling propagate to the caller.
	 */
	public static String toPngDataUrl(Image img, int maxDim) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		BufferedImage target = scaleDown(toBufferedImage(img), maxDim);
		String format = "png";
		try {
			ImageIO.write(target, format, baos);
		} catch (Exception ex) {
			
		}
		return new StringBuffer("data:image/").append(format).append(";base64,").append(com.hg.util.HexUtil.encodeBase64(baos.toByteArray())).toString();
	}
	
	/**
	 * Full-quality text hints: LCD text antialiasing when it is available and not disabled.
	 */
	public static void setRenderHints(Graphics2D G) {
		applyRenderHints(G, false);
	}
	
	/**
	 * Always uses plain text antialiasing.
	 */
	public static void setFastRenderHints(Graphics2D G) {
		applyRenderHints(G, true);
	}
	
	private static void applyRenderHints(Graphics2D G, boolean fastMode) {
		// Fast mode, a JVM without the LCD hint, or ErrorPainter.plainTextAntialias all select
		// plain text antialiasing; the three hints after this are the same in both modes.
		if (fastMode || antialiasHint == null || ErrorPainter.plainTextAntialias)
			G.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		else
			G.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, antialiasHint);
		G.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_OFF);
		G.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_SPEED);
		G.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);		
	}
	
	/**
	 * The payload is what follows "base64," when that marker appears after position 0, or what
	 * follows a leading "BASE64:"; otherwise it is empty. Decoding errors give a blank 20x20 ARGB
	 * image. ImageIO.read returns null when no reader accepts the bytes, and that null is passed
	 * back.
	 */
	public static BufferedImage decodeDataUrl(String data) {
		String b64 = "";
		if (data.indexOf("base64,") > 0)
			b64 = data.substring(data.indexOf("base64,") + "base64,".length());
		else if (data.startsWith("BASE64:"))
			b64 = data.substring("BASE64:".length()); 
		BufferedImage ret;
		try {
			ret = ImageIO.read(new ByteArrayInputStream(com.hg.util.HexUtil.decodeBase64(b64)));
		} catch (Exception ex) {
			ret = new BufferedImage(20, 20, BufferedImage.TYPE_INT_ARGB);
		}
		return ret;
	}

	public static String resolvePath(String p) {
		try {
			if (!p.startsWith("./") && new File(p).exists() || p.startsWith("file://"))
				p = com.hg.util.HttpUtil.toFileUrl(p);
		} catch (Throwable t1) {}
		return p;
	}

	/**
	 * Returns src itself when both sides fit; otherwise it scales so the longer side becomes
	 * maxDim. For example, 3000x1500 with maxDim 1200 gives factor 0.4 and an image of 1200x600.
	 */
	public static BufferedImage scaleDown(BufferedImage src, int maxDim) {
		if (src.getWidth() > maxDim || src.getHeight() > maxDim) {
			double factor;
			if (src.getWidth() > src.getHeight())
				factor = (double)maxDim / (double)src.getWidth();
			else
				factor = (double)maxDim / (double)src.getHeight();
			// TYPE_CUSTOM cannot be passed to the BufferedImage constructor, so it is mapped to
			// ARGB or RGB depending on whether the color model has alpha.
			int type = src.getType() != BufferedImage.TYPE_CUSTOM ? src.getType() : (src.getColorModel().hasAlpha() ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
			BufferedImage target = new BufferedImage((int)(src.getWidth() * factor), (int)(src.getHeight() * factor), type);
			Graphics2D g = (Graphics2D)target.getGraphics();
			g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
			g.drawImage(src, 0, 0, target.getWidth(), target.getHeight(), null);
			g.dispose();
			src = target;
		}
		return src;
	}

	/**
	 * Recognises only the four ARGB/ABGR integer and byte types; other types report false even if
	 * their color model carries alpha.
	 */
	public static boolean hasAlpha(BufferedImage img) {
		if (img.getType() != BufferedImage.TYPE_4BYTE_ABGR && img.getType() != BufferedImage.TYPE_4BYTE_ABGR_PRE && img.getType() != BufferedImage.TYPE_INT_ARGB && img.getType() != BufferedImage.TYPE_INT_ARGB_PRE)
			return false;
		else
			return true;
	}

	/**
	 * Opaque targets are filled white first, so the letterbox bands are white; ARGB targets leave
	 * them transparent.
	 */
	public static BufferedImage fitImage(BufferedImage src, int w2, int h2) {
		BufferedImage target = new BufferedImage(w2, h2, hasAlpha(src) ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
		Graphics2D g = (Graphics2D)target.getGraphics();
		if (target.getType() == BufferedImage.TYPE_INT_RGB) {
			g.setPaint(Color.white);
			g.fillRect(0, 0, w2, h2);
		}
		g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
		drawFitted(g, src, w2, h2);
		g.dispose();
		return target;
	}
	
	/**
	 * Scales uniformly by whichever side is relatively larger and centers the result. For example,
	 * 400x200 into 100x100 has ratio 2 > 1, so factor = 0.25, and the image is drawn at 100x50
	 * from (0,25).
	 */
	public static void drawFitted(Graphics g, BufferedImage src, int w2, int h2) {
		double ratio1 = src.getWidth() / (double)src.getHeight();
		double mAspect = w2 / (double)h2;
		double factor;
		if ((ratio1 > mAspect))
			factor = w2 / (double)src.getWidth();
		else
			factor = h2 / (double)src.getHeight();
		g.drawImage(src, (w2 - (int)(src.getWidth() * factor)) / 2, (h2 - (int)(src.getHeight() * factor)) / 2, (int)(src.getWidth() * factor), (int)(src.getHeight() * factor), null);
	}

	/**
	 * Scans row by row and keeps the first pixel with the lowest luminance, since ties do not
	 * replace it. Every luminance is below the starting 256, so white comes back only for an empty
	 * image. The returned color is opaque, because Color(int) ignores alpha.
	 */
	public static Color darkestColor(BufferedImage src) {
		Color c = (Color)Color.white;
		int diff = 256;
		int w = src.getWidth();
		int h = src.getHeight();
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				int rgba = src.getRGB(x, y);
				int r = (rgba >> 16) & 0xFF;
				int g = (rgba >> 8) & 0xFF;
				int b = rgba & 0xFF;
				int avg = (r * 77 + g * 151 + b * 28) >> 8;
				if (avg < diff) {
					diff = avg;
					c = new Color(src.getRGB(x, y));
				}
			}
		}
		return c;
	}

	/**
	 * A null image gives an empty path; otherwise ShapeTracer builds the outline.
	 */
	public static Shape createOutline(BufferedImage b, int fillColor) {
		if (b == null) {
			return new GeneralPath();
		} else {
			return ShapeTracer.trace(b, fillColor);
		}
	}
	
	/**
	 * A BufferedImage is returned as the same object. Other images are drawn over white onto an
	 * opaque RGB image, which needs their size to be known, since getWidth(null) and
	 * getHeight(null) report −1 until it is.
	 */
	public static BufferedImage toBufferedImage(Image src) {
		if (src instanceof BufferedImage)
			return (BufferedImage)src;
		BufferedImage bimage = new BufferedImage(src.getWidth(null), src.getHeight(null), BufferedImage.TYPE_INT_RGB);
		Graphics g = bimage.getGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, bimage.getWidth(), bimage.getHeight());
		g.drawImage(src, 0, 0, null);
		g.dispose();
		return bimage;
	}

	public static BufferedImage renderShape(Shape gp) {
		return renderShape(gp, 50);
	}
	
	/**
	 * size is reduced by one so that the 0.1 stroke stays inside the image. The shape is scaled by
	 * its longer bounds side, and the comparison against size/size is simply a wider-than-tall
	 * test. The scaled bounds are then translated so their top-left sits at the centering offsets.
	 */
	public static BufferedImage renderShape(Shape gp, int size) {
		BufferedImage bimg = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = (Graphics2D)bimg.getGraphics();
		g.setColor(Color.white);
		g.fillRect(0, 0, bimg.getWidth(), bimg.getHeight());
		g.setColor(Color.BLACK);
		size--;
		Rectangle2D nb = gp.getBounds2D();
		double scale = 1;
		if (nb.getWidth() / nb.getHeight() > (double)size / size)
			scale = size / (double)nb.getWidth();
		else
			scale = size / (double)nb.getHeight();
		int xoffset = (size - (int)(nb.getWidth() * scale)) / 2;
		int yoffset = (size - (int)(nb.getHeight() * scale)) / 2;
		gp.getBounds2D();
		AffineTransform scaleTransform = new AffineTransform();
		scaleTransform.scale(scale, scale);
		gp = scaleTransform.createTransformedShape(gp);
		nb = gp.getBounds2D();
		AffineTransform afm = new AffineTransform();
		afm.translate(-nb.getX() + xoffset, -nb.getY() + yoffset);
		gp = afm.createTransformedShape(gp);
		setRenderHints(g);
		g.setPaint(com.hg.swing.SwingUtil.shapePaint());
		g.fill(gp);
		g.setColor(Color.BLACK);
		g.setStroke(new BasicStroke(0.1f));
		g.draw(gp);
		g.dispose();
		return bimg;
	}
	
	/**
	 * Copies pixel by pixel into a new image of the same type; the source is not changed.
	 */
	public static BufferedImage flipHorizontal(BufferedImage src) {
		BufferedImage ret = new BufferedImage(src.getWidth(), src.getHeight(), src.getType());
		for (int x = 0; x < src.getWidth(); x++) {
			for (int y = 0; y < src.getHeight(); y++) {
				ret.setRGB(x, y, src.getRGB(src.getWidth() - x - 1, y));
			}
		}
		return ret;
	}

	public static BufferedImage flipVertical(BufferedImage src) {
		BufferedImage ret = new BufferedImage(src.getWidth(), src.getHeight(), src.getType());
		for (int x = 0; x < src.getWidth(); x++) {
			for (int y = 0; y < src.getHeight(); y++) {
				ret.setRGB(x, y, src.getRGB(x, src.getHeight() - y - 1));
			}
		}
		return ret;
	}
	
	public static BufferedImage rotate180(BufferedImage src) {
		// Composes two flips, creating two new images.
		return flipHorizontal(flipVertical(src));
	}
	
	public static boolean isPlainFill(String fill) {
		return (
			!fill.startsWith("$@p") && 
			!fill.startsWith("@p") && 
			!fill.startsWith("@t") && 
			!fill.startsWith("$@t") && 
			!fill.startsWith("&p") && 
			!fill.startsWith("$&p") && 
			!fill.startsWith("&t") && 
			!fill.startsWith("$&t")
		);
	}
	
	/**
	 * Paints the pattern over a white background, so transparent parts of the pattern come out
	 * white in the opaque result.
	 */
	public static BufferedImage renderPattern(String fill, String name, int w, int h) {
		TexturePaint paint = createPaint(ImageLoader.resolveImage(null, fill), name, w, h, 0, isPlainFill(fill), fill);
		BufferedImage tmpimg = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D G = (Graphics2D)tmpimg.getGraphics();
		G.setPaint(Color.white);
		G.fillRect(0, 0, w, h);
		G.setPaint(paint);
		G.fillRect(0, 0, w, h);
		G.dispose();
		return tmpimg;
	}
	
	/**
	 * A PatternPaint matched from fill takes priority over name. FILL_MIRROR builds a 2x2 block of
	 * the original and its three flips, then continues as FILL_REPEAT. After that, name picks the
	 * layout, and any name not listed falls to the size test at the end. inset is removed on each
	 * side to give the inner area.
	 */
	public static TexturePaint createPaint(BufferedImage refImg, String name, int w, int h, int inset, boolean tile, String fill) {
		TexturePaint paint = null;
		BufferedImage refImage = refImg;
		PatternPaint pattern = PatternPaint.forFill(fill);
		if (pattern != null)
			return pattern.toPaint(refImage, w - inset * 2, h - inset * 2);
		if (name.equals(DocConst.FILL_MIRROR)) {
			BufferedImage timg = new BufferedImage(refImage.getWidth() * 2, refImage.getHeight() * 2, refImage.getType());
			Graphics2D g = (Graphics2D)timg.getGraphics();
			g.drawImage(refImage, null, 0, 0);
			g.drawImage(ImageLoader.flipHorizontal(refImage), null, refImage.getWidth(), 0);
			g.drawImage(ImageLoader.flipVertical(refImage), null, 0, refImage.getHeight());
			g.drawImage(ImageLoader.rotate180(refImage), null, refImage.getWidth(), refImage.getHeight());
			g.dispose();
			name = DocConst.FILL_REPEAT;
			refImage = timg;
		}
		if (name.equals(DocConst.FILL_TILE)) {
			if (tile) {
				// stretch the tile so that a whole number of tiles fits the area
				int tw = w - inset * 2;
				int th = h - inset * 2;
				// For example, an inner width of 100 with a 30-pixel-wide image gives round(3.33)
				// = 3 tiles, xf = 90/100 = 0.9, and a tile width of 30/0.9 ≈ 33.3, so exactly
				// three tiles span the width. A count of 0 is raised to 1.
				int tiles = (int)Math.round(tw / (double)refImage.getWidth());
				if (tiles <= 0)
					tiles = 1;
				double xf = (tiles * refImage.getWidth()) / (double)tw;
				tiles = (int)Math.round(th / (double)refImage.getHeight());
				if (tiles <= 0)
					tiles = 1;
				double yf = (tiles * refImage.getHeight()) / (double)th;
				paint = new TexturePaint(refImage, new Rectangle2D.Double(0, 0, refImage.getWidth() / xf, refImage.getHeight() / yf));
			} else
				paint = new TexturePaint(refImage, new Rectangle2D.Double(0, 0, refImage.getWidth(), refImage.getHeight()));
		} else if (name.equals(DocConst.FILL_CENTER)) {
			// An image larger than the inner area in either dimension is scaled down through
			// createAlignedPaint; a smaller one is drawn unscaled near the middle of a transparent
			// w by h canvas.
			if (refImage.getWidth() > w - inset * 2 || refImage.getHeight() > h - inset * 2) {
				paint = createAlignedPaint(refImage, name, w, h, inset);
			} else {
				BufferedImage dstimg = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
				dstimg.getGraphics().drawImage(refImage, (w - refImage.getWidth() - inset * 2) / 2, (h - refImage.getHeight() - inset * 2) / 2, null);
				paint = new TexturePaint(dstimg, new Rectangle(0, 0, w, h));
			}
		} else if (name.equals(DocConst.FILL_ORIGINAL)) {
			// Draws the image unscaled at the top-left, clipped to w by h.
			BufferedImage dstimg = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
			dstimg.getGraphics().drawImage(refImage, 0, 0, null);
			paint = new TexturePaint(dstimg, new Rectangle(0, 0, w, h));
		} else if (name.startsWith(DocConst.FILL_ALIGN)) {
			paint = createAlignedPaint(refImage, name, w, h, inset);
		} else if (name.equals(DocConst.FILL_REPEAT)){
			paint = new PatternPaint("").toPaint(refImage, w - inset * 2, h - inset * 2);
		} else if ((w - inset * 2 < refImage.getWidth() && h - inset * 2 < refImage.getHeight())) {
			BufferedImage dstimg = null;
			try {
				dstimg = new BufferedImage(w - inset * 2, h - inset * 2, refImage.getType());
			} catch (Exception ex) {
				dstimg = new BufferedImage(1, 1, refImage.getType());
			}
			dstimg.getGraphics().drawImage(refImage, 0, 0, dstimg.getWidth(), dstimg.getHeight(), null);
			paint = new TexturePaint(dstimg, new Rectangle(0, 0, dstimg.getWidth(), dstimg.getHeight()));
		} else {
			// Otherwise the image is stretched once over the inner rectangle.
			paint = new TexturePaint(refImage, new Rectangle(0, 0, w - inset * 2, h - inset * 2));
		}
		return paint;
	}
	
	/**
	 * Scales uniformly to fit the inner area and centers it there. A name ending in "left" or
	 * "top" pins that offset to 0, while "right" or "bottom" doubles it, which moves the image
	 * flush to the far edge; only the first matching suffix applies. For example, a 100x100 image
	 * in a 200x100 area gets factor 1 and x1 = 50, and with "right" it gets x1 = 100.
	 */
	private static TexturePaint createAlignedPaint(BufferedImage img, String name, int w, int h, int inset) {
		double factor;
		if ((img.getWidth() / (double)img.getHeight() > w / (double)h))
			factor = (w - inset * 2) / (double)img.getWidth();
		else
			factor = (h - inset * 2) / (double)img.getHeight();
		BufferedImage dstimg = new BufferedImage(w - inset * 2, h - inset * 2, BufferedImage.TYPE_INT_ARGB);
		int x1 = ((w - inset * 2) - (int)(img.getWidth() * factor)) / 2;
		int y1 = ((h - inset * 2) - (int)(img.getHeight() * factor)) / 2;
		if (name.endsWith("left")) {
			x1 = 0;
		} else if (name.endsWith("top")) {
			y1 = 0;
		} else if (name.endsWith("right")) {
			x1 *= 2;
		} else if (name.endsWith("bottom")) {
			y1 *= 2;
		}
		dstimg.getGraphics().drawImage(img, x1, y1, (int)(img.getWidth() * factor), (int)(img.getHeight() * factor), null);
		return new TexturePaint(dstimg, new Rectangle(0, 0, dstimg.getWidth(), dstimg.getHeight()));
	}
	
	/**
	 * cmap runs from dark to light, with "Oo:. " as the default. A positive width rescales the
	 * image over white, keeping its aspect ratio. Each text row covers two pixel rows and samples
	 * the lower one, and an odd last row is dropped. The character index is avg/256 × length,
	 * which stays below the length: with the default map, avg 0 gives 'O' and avg 255 gives index
	 * 4, a space.
	 */
	public static String toAsciiArt(BufferedImage src, String cmap, int width) {
		if (cmap == null || cmap.length() == 0)
			cmap = "Oo:. ";
		if (width > 0 && width != src.getWidth()) {
			double factor = (double)width / (double)src.getWidth();
			BufferedImage tmp = new BufferedImage((int)(src.getWidth() * factor), (int)(src.getHeight() * factor), BufferedImage.TYPE_INT_RGB);
			Graphics2D g = (Graphics2D)tmp.getGraphics();
			g.setColor(Color.WHITE);
			g.fillRect(0, 0, tmp.getWidth(), tmp.getHeight());
			g.drawImage(src, 0, 0, tmp.getWidth(), tmp.getHeight(), null);
			g.dispose();
			src = tmp;
		}
		StringBuffer out = new StringBuffer();
		for (int y = 0; y + 1 < src.getHeight(); y += 2) {
			if (y > 0)
				out.append("\n");
			for (int x = 0; x < src.getWidth(); x++) {
				int rgb = src.getRGB(x, y + 1);
				int r = (rgb >> 16) & 0xFF;
				int g = (rgb >> 8) & 0xFF;
				int b = rgb & 0xFF;
				int avg = (r * 77 + g * 151 + b * 28) >> 8;
				out.append(cmap.charAt((int)((avg / 256.0) * cmap.length())));
			}
		}
		return out.toString();
	}
	
	/**
	 * Alpha types are written as PNG and others as JPEG at the writer's default quality. An
	 * IOException gives an empty array, and so does a format with no writer, since ImageIO.write
	 * then writes nothing.
	 */
	public static byte[] encodeImage(BufferedImage image) {
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			if (hasAlpha(image))
				ImageIO.write(image, "png", baos);
			else
				ImageIO.write(image, "jpg", baos);
			return baos.toByteArray();
		} catch (IOException ex) {
			return new byte[0];
		}
	}
	
	/**
	 * True when ImageIO has at least one writer registered for this format name.
	 */
	public static boolean hasWriter(String suffix) {
		return ImageIO.getImageWritersByFormatName(suffix).hasNext();
	}

	// maps a bit depth to the BufferedImage type used for it
	public static int colorTypeFor(String format, int depth) {
		// Depth 32 gives ARGB only for png and gif, and format is read only in that case. Any
		// other depth, 24 included, gives opaque RGB.
		int pngType;
		if (depth == 2)
			pngType = BufferedImage.TYPE_BYTE_BINARY;
		else if (depth == 4)
			pngType = BufferedImage.TYPE_BYTE_INDEXED;
		else if (depth == 8)
			pngType = BufferedImage.TYPE_BYTE_GRAY;
		else if (depth == 16)
			pngType = BufferedImage.TYPE_USHORT_565_RGB;
		else if (depth == 32 && (format.equalsIgnoreCase("png") || format.equalsIgnoreCase("gif")))
			pngType = BufferedImage.TYPE_INT_ARGB;
		else
			pngType = BufferedImage.TYPE_INT_RGB;
		return pngType;	
	}
	
}
