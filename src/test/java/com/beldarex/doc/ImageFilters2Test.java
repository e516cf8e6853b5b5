/*
 * Checks ImageFilters2.applyFilter by name on a 40x20 ARGB image whose left and right halves come
 * in two colours from halves(). It covers the gray weights, a blur that only touches the edge, an
 * unknown name painted as a message, plug-ins in the static filters list winning over built-ins,
 * failures handing back the input, and the ripple and perspective filters. The one plug-in test
 * removes its filter in finally, because the list is shared by all callers.
 */
package com.beldarex.doc;

import static org.junit.jupiter.api.Assertions.*;

import com.hg.xdoc.XImgFilter;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import org.junit.jupiter.api.Test;

class ImageFilters2Test {

	private static BufferedImage halves(Color left, Color right) {
		// ARGB keeps an alpha channel, so a filter that clears pixels, as perspective does, leaves
		// alpha 0 that can be read back.
		BufferedImage img = new BufferedImage(40, 20, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = img.createGraphics();
		g.setColor(left);
		g.fillRect(0, 0, 20, 20);
		g.setColor(right);
		g.fillRect(20, 0, 20, 20);
		g.dispose();
		return img;
	}

	@Test
	void grayAndBlurChangeTheImageAsEachShould() {
		BufferedImage gray = ImageFilters2.applyFilter(halves(Color.RED, Color.BLUE), "gray", "");
		Color red = new Color(gray.getRGB(5, 5)), blue = new Color(gray.getRGB(30, 5));
		assertEquals(red.getRed(), red.getGreen());
		assertEquals(red.getRed(), red.getBlue());
		assertEquals(76, red.getRed()); // 255 * 77 >> 8
		assertEquals(27, blue.getBlue()); // 255 * 28 >> 8
		assertEquals(blue.getRed(), blue.getGreen());

		// the JH Labs gaussian blur (through ImageFilters) smears the black/white edge only
		BufferedImage blur = ImageFilters2.applyFilter(halves(Color.BLACK, Color.WHITE), "blur", "4");
		assertEquals(40, blur.getWidth());
		// x=19 is the last column of the black half, right at the edge with the white half.
		int edge = new Color(blur.getRGB(19, 10)).getRed();
		assertTrue(edge > 0 && edge < 255, "edge " + edge);
		// x=2 and x=37 lie far enough from the edge at x=20 for a radius of 4 to leave them pure
		// black and pure white.
		assertEquals(0, new Color(blur.getRGB(2, 10)).getRed());
		assertEquals(255, new Color(blur.getRGB(37, 10)).getRed());
	}

	@Test
	void unknownFilterIsDrawnAsText() {
		BufferedImage img = halves(Color.WHITE, Color.WHITE);
		BufferedImage out = ImageFilters2.applyFilter(img, "nosuchfilter", "");
		// No new image is made: the message is drawn onto the input itself, and the same object
		// comes back.
		assertSame(img, out);
		int marked = 0;
		for (int x = 0; x < 40; x++)
			for (int y = 0; y < 20; y++)
				if ((out.getRGB(x, y) & 0xffffff) != 0xffffff)
					marked++;
		assertTrue(marked > 0, "the message is painted onto the image");
	}

	@Test
	void pluginFiltersComeFirstAndFailuresGiveTheSource() {
		final BufferedImage mark = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
		XImgFilter plugin = new XImgFilter() {
			public String getName() {
				return "gray";
			}

			public BufferedImage filter(BufferedImage img, String param) {
				return mark;
			}
		};
		BufferedImage img = halves(Color.RED, Color.BLUE);
		// The plug-in uses the built-in name "gray", so the result being mark shows that plug-ins
		// are looked up before built-in filters.
		ImageFilters2.filters.add(plugin);
		try {
			assertSame(mark, ImageFilters2.applyFilter(img, "gray", ""));
		} finally {
			ImageFilters2.filters.remove(plugin);
		}
		// a null parameter fails inside "3d"; the catch hands back the input unchanged
		assertSame(img, ImageFilters2.applyFilter(img, "3d", null));
		// The failing filter leaves the input's pixels as they were.
		assertEquals(Color.RED.getRGB(), img.getRGB(5, 5));
	}

	@Test
	void rippleAndPerspectiveRunWithTheFiltersLibrary() {
		// ripple moves pixels; perspective narrows the top, clearing its corners
		BufferedImage img = halves(Color.RED, Color.BLUE), ripple = ImageFilters2.applyFilter(img, "ripple", "");
		assertNotEquals(java.util.Arrays.toString(img.getRGB(0, 0, 40, 20, null, 0, 40)),
				java.util.Arrays.toString(ripple.getRGB(0, 0, 40, 20, null, 0, 40)));
		BufferedImage persp = ImageFilters2.applyFilter(halves(Color.RED, Color.BLUE), "perspective", "");
		// >>> 24 gives the alpha byte; it is 0 at the top-left, where the narrowed top leaves
		// nothing.
		assertEquals(0, persp.getRGB(1, 0) >>> 24);
		// (15,10) is well inside the red half and stays red after the transform.
		assertEquals(Color.RED.getRGB(), persp.getRGB(15, 10));
	}
}
