/*
 * Exercises ImageLoader.resolveImage on plain file paths, base64 data URLs, SVG sources, paths
 * prefixed with '$' and library names prefixed with '@'. It also covers outline tracing and tile
 * paints. The useImgCache flag, the doc.xImgLib system property and the loaded library list are
 * static and shared, so reset puts all three back after every test. Test images are drawn in
 * memory by picture and encoded by png, so the expected pixel colours are known exactly.
 */
package com.hg.doc;

import static org.junit.jupiter.api.Assertions.*;

import com.beldarex.doc.ImageShape;
import com.beldarex.doc.ShapePaths;
import com.hg.util.HexUtil;
import com.hg.xdoc.XImgLib;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ImageLoaderTest {

	/** An image library named "test" whose images are 4x4 squares of the colour named in hex. */
	public static class TestLib implements XImgLib {
		public String getName() {
			return "test";
		}

		public BufferedImage getImg(String name) {
			BufferedImage img = new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB);
			Graphics2D g = img.createGraphics();
			// The image name is parsed as a hex RGB value, so "00ff00" fills the square with
			// green. A name that is not hex throws NumberFormatException.
			g.setColor(new Color(Integer.parseInt(name, 16)));
			g.fillRect(0, 0, 4, 4);
			return img;
		}
	}

	/** 60x40 white with a dark blue square at (20,10)-(40,30). */
	static BufferedImage picture() {
		BufferedImage img = new BufferedImage(60, 40, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, 60, 40);
		g.setColor(new Color(0, 0, 128));
		g.fillRect(20, 10, 20, 20);
		g.dispose();
		return img;
	}

	static byte[] png(BufferedImage img) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// PNG is lossless, so decoded pixels match the drawn ones exactly.
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}

	@AfterEach
	void reset() {
		// These statics outlive a test. A cache left on or a library list left loaded would change
		// what later tests resolve.
		ImageLoader.useImgCache = false;
		System.clearProperty("doc.xImgLib");
		ImageLoader.clearImgLibs();
	}

	@Test
	void decodesFilesAndDataUrlsAndCachesThem(@TempDir Path dir) throws Exception {
		File file = dir.resolve("a.png").toFile();
		Files.write(file.toPath(), png(picture()));
		BufferedImage img = ImageLoader.resolveImage(null, file.getPath());
		assertEquals(60, img.getWidth());
		assertEquals(new Color(0, 0, 128).getRGB(), img.getRGB(30, 20));
		assertEquals(Color.WHITE.getRGB(), img.getRGB(5, 5));
		// a data: URL decodes to the same picture; '$' makes it black and white
		String url = "data:image/png;base64," + HexUtil.encodeBase64(png(picture()));
		assertEquals(img.getRGB(30, 20), ImageLoader.resolveImage(null, url).getRGB(30, 20));
		// The '$' prefix turns the dark blue pixel into the grey (14,14,14).
		assertEquals(new Color(14, 14, 14).getRGB(), ImageLoader.resolveImage(null, "$" + url).getRGB(30, 20));

		// with the cache on, the second read of a path is the cached image, even once the file
		// has gone; SVG files and SVG data URLs are drawn
		ImageLoader.useImgCache = true;
		BufferedImage first = ImageLoader.resolveImage(null, file.getPath());
		file.delete();
		// The deleted file still resolves to the same object, which shows the cache answered by
		// path.
		assertSame(first, ImageLoader.resolveImage(null, file.getPath()));
		String svg = "<svg xmlns='http://www.w3.org/2000/svg' width='30' height='20'><rect x='10' y='0' width='20' height='20' fill='#ff0000'/></svg>";
		File svgFile = dir.resolve("b.svg").toFile();
		Files.write(svgFile.toPath(), svg.getBytes(StandardCharsets.UTF_8));
		String svgUrl = "data:image/svg+xml;base64," + HexUtil.encodeBase64(svg.getBytes(StandardCharsets.UTF_8));
		for (String path : new String[] { svgFile.getPath(), svgUrl }) {
			BufferedImage drawn = ImageLoader.resolveImage(null, path);
			assertEquals(30, drawn.getWidth(), path);
			// The red rect starting at x=10 covers (20,10) opaquely. The point (5,10) lies outside
			// it and has alpha 0, so the SVG is drawn at its declared 30x20 size on a transparent
			// background.
			assertEquals(0xffff0000, drawn.getRGB(20, 10), path);
			assertEquals(0, drawn.getRGB(5, 10) >>> 24, path);
		}
	}

	@Test
	void theDuotoneOfACachedImageLeavesTheCachedImageAsItWas(@TempDir Path dir) throws Exception {
		File file = dir.resolve("a.png").toFile();
		Files.write(file.toPath(), png(picture()));
		ImageLoader.useImgCache = true;
		// Resolving with '$' first must not alter the cached image: the plain path read afterwards
		// still gives dark blue.
		assertEquals(new Color(14, 14, 14).getRGB(), ImageLoader.resolveImage(null, "$" + file.getPath()).getRGB(30, 20));
		assertEquals(new Color(0, 0, 128).getRGB(), ImageLoader.resolveImage(null, file.getPath()).getRGB(30, 20));
	}

	@Test
	void namedImagesComeFromTheLibrariesOfTheSetting() {
		System.setProperty("doc.xImgLib", "com.no.SuchLib," + TestLib.class.getName());
		// The first class name in the setting does not exist, yet TestLib still loads.
		// clearImgLibs makes the list be read again from the property.
		ImageLoader.clearImgLibs();
		// "@xtest_00ff00" reaches the library named test with image name 00ff00, which gives
		// opaque green.
		assertEquals(0xff00ff00, ImageLoader.resolveImage(null, "@xtest_00ff00").getRGB(1, 1));
		// a name no library has gives the blank stand-in
		BufferedImage blank = ImageLoader.resolveImage(null, "@xother_00ff00");
		// A name no library has gives a 16-pixel-wide, fully transparent image rather than null.
		assertEquals(16, blank.getWidth());
		assertEquals(0, blank.getRGB(1, 1));
	}

	@Test
	void imagePathsBecomeTracedShapesWithTheirColour() throws Exception {
		// Threshold 128 separates the dark blue square from the white, so the outline is exactly
		// the square at (20,10), 20x20.
		Shape outline = ImageLoader.createOutline(picture(), 128);
		assertEquals(new Rectangle(20, 10, 20, 20), outline.getBounds());
		assertTrue(outline.contains(30, 20));
		assertFalse(outline.contains(10, 20));
		// Given an image data URL, parsePathOrImage traces it the same way and keeps the colour of
		// the traced area as the ImageShape back colour.
		Shape s = ShapePaths.parsePathOrImage("data:image/png;base64," + HexUtil.encodeBase64(png(picture())));
		assertEquals(new Rectangle(20, 10, 20, 20), s.getBounds());
		assertEquals(new Color(0, 0, 128), ((ImageShape) s).getBackColor());
	}

	@Test
	void fillsTileOrPlaceTheImageByName() {
		BufferedImage tile = new BufferedImage(2, 2, BufferedImage.TYPE_INT_RGB);
		// Only pixel (0,0) of the 2x2 tile is red and the rest stay black. Red at even points such
		// as (4,2) and (8,8), with black at (1,0), shows the tile repeating at its own size.
		tile.setRGB(0, 0, 0xff0000);
		// "repeat", and a pattern fill whatever the name, repeat the tile at its size
		BufferedImage[] repeated = { fill(ImageLoader.createPaint(tile, DocConst.FILL_REPEAT, 10, 10, 0, true, "")),
				fill(ImageLoader.createPaint(tile, DocConst.FILL_ORIGINAL, 10, 10, 0, false, "$@p1")) };
		for (BufferedImage img : repeated) {
			assertEquals(0xffff0000, img.getRGB(4, 2));
			assertEquals(0xffff0000, img.getRGB(8, 8));
			assertEquals(0xff000000, img.getRGB(1, 0));
		}
		// at its own size at the corner, nothing beyond it
		BufferedImage img = fill(ImageLoader.createPaint(tile, DocConst.FILL_ORIGINAL, 10, 10, 0, true, ""));
		assertEquals(0xffff0000, img.getRGB(0, 0));
		assertEquals(0xffffffff, img.getRGB(2, 2));
	}

	/**
	 * Fills a 10x10 canvas with white first, so any pixel the paint leaves untouched reads as
	 * white.
	 */
	static BufferedImage fill(java.awt.Paint paint) {
		BufferedImage img = new BufferedImage(10, 10, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, 10, 10);
		g.setPaint(paint);
		g.fillRect(0, 0, 10, 10);
		g.dispose();
		return img;
	}
}
