/*
 * Checks that extension elements paint what their attributes describe. element() loads the named
 * class from this package by reflection, fills its attribute map from name/value pairs and sizes
 * it 200x150. paint() then draws it onto a white image of the same size, and dark() and count()
 * test pixels by how close their colour is to a target. Some tests set system properties that the
 * elements read (serverUrl, map.staticUrl) and clear them in finally blocks, so later tests start
 * without them. The map test needs a running MapStubProcess so that it can fetch the served images
 * and compare them pixel for pixel.
 */
package com.beldarex.doc;

import static org.junit.jupiter.api.Assertions.*;

import com.hg.swing.MapArea;
import com.hg.swing.MapStubProcess;
import com.hg.xdoc.ExtEle;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URL;
import java.util.HashMap;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ExtElementsTest {

	/** The element named as the extension kind names it, with these attributes, painted at 200x150. */
	static ExtEle element(String name, String... attributes) throws Exception {
		// The class name is built from this package plus the given name, so an unknown name throws
		// ClassNotFoundException, and a class that is not an ExtEle fails the cast.
		ExtEle e = (ExtEle) Class.forName("com.beldarex.doc." + name).getDeclaredConstructor().newInstance();
		HashMap<String, String> map = new HashMap<String, String>();
		// Attributes come as name, value, name, value; an odd count makes attributes[i + 1] run
		// past the end of the array.
		for (int i = 0; i < attributes.length; i += 2) {
			map.put(attributes[i], attributes[i + 1]);
		}
		e.setAttributes(map);
		// The size must match the 200x150 image that paint() makes, because every pixel position
		// the tests check assumes it.
		e.setSize(200, 150);
		return e;
	}

	static BufferedImage paint(ExtEle e) {
		BufferedImage img = new BufferedImage(200, 150, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		// A white ground lets count() and dark() tell the element's ink from the background.
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, 200, 150);
		e.paint(g);
		g.dispose();
		return img;
	}

	/** A black pixel at (x,y) or next to it. */
	static boolean dark(BufferedImage img, int x, int y) {
		// count() excludes its end bounds, so this checks the 3x3 block around the point;
		// dark(img, 100, 75) looks at x 99 to 101 and y 74 to 76. The point must be at least one
		// pixel inside the image, or getRGB throws.
		return count(img, x - 1, y - 1, x + 2, y + 2, Color.BLACK) > 0;
	}

	/**
	 * Counts the pixels in the half-open box [x0,x1) x [y0,y1) whose summed red, green and blue
	 * differences from the target are under 90. Against BLACK, (20,20,20) sums to 60 and counts,
	 * while (40,40,40) sums to 120 and does not.
	 */
	static int count(BufferedImage img, int x0, int y0, int x1, int y1, Color color) {
		int n = 0;
		for (int y = y0; y < y1; y++) {
			for (int x = x0; x < x1; x++) {
				// Color(int) drops the top byte, so only the RGB channels are compared.
				Color c = new Color(img.getRGB(x, y));
				if (Math.abs(c.getRed() - color.getRed()) + Math.abs(c.getGreen() - color.getGreen()) + Math.abs(c.getBlue() - color.getBlue()) < 90) {
					n++;
				}
			}
		}
		return n;
	}

	@Test
	void selfDrawnElementsShowTheirDrawing() throws Exception {
		// 3 o'clock: the hour hand points right, nothing points left.
		BufferedImage clock = paint(element("EleClock", "value", "3:00:00", "color", "#000000"));
		// The clock's centre is (100,75), so (125,75) and (135,75) lie on the horizontal line to
		// the right, where the hour hand points at 3.
		assertTrue(dark(clock, 125, 75) && dark(clock, 135, 75), "hour hand");
		// (100,35) is straight above the centre, where the minute hand points at 00 minutes.
		assertTrue(dark(clock, 100, 35), "minute hand at 12");
		assertFalse(dark(clock, 70, 75), "no hand at 9");
		// Value 3: lines from the corner to (100,150), (200,75) and the diagonal, drawn by the
		// base element in its line colour.
		BufferedImage bias = paint(element("EleBias", "value", "3", "color", "#000000"));
		// Each checked point is a midpoint of one line from (0,0): (50,75) is on the line to
		// (100,150), (100,37) on the line to (200,75), and (100,75) on the diagonal to (200,150).
		assertTrue(dark(bias, 50, 75) && dark(bias, 100, 75) && dark(bias, 100, 37), "bias lines");
		assertFalse(dark(bias, 150, 30), "off the lines");
		// A progress bar at 50 fills its left half only.
		BufferedImage progress = paint(element("EleSwing", "compType", "progress", "value", "50"));
		// At value 50, x=40 falls in the filled left half and x=160 in the empty right half, so
		// the two differ. The equal pair at 160 and 180 shows the right half is plain.
		assertNotEquals(progress.getRGB(40, 20), progress.getRGB(160, 20));
		assertEquals(progress.getRGB(160, 20), progress.getRGB(180, 20));
		// The table value is comma-separated text with one row per line; the first line is the
		// header.
		BufferedImage table = paint(element("EleSwing", "compType", "table", "value", "Name,Qty\nApple,3\nPear,5"));
		assertTrue(count(table, 0, 0, 200, 60, Color.DARK_GRAY) > 20, "header and cells drawn");
	}

	@Test
	void svgDrawsAFilledCircleWithEitherRenderer() throws Exception {
		// The drawing is 100 units square. The pixels checked at (100,75) and (170,75) fall inside
		// the circle only once it is scaled up to the element's 200-pixel width, while (5,5) stays
		// outside.
		String svg = "<svg xmlns='http://www.w3.org/2000/svg' width='100' height='100'>"
				+ "<circle cx='50' cy='50' r='40' fill='#0000ff'/></svg>";
		try {
			// Standalone (no serverUrl): Batik; with a server: the simple renderer.
			for (String server : new String[] { "", "http://127.0.0.1:1" }) {
				// The property is set before element() builds the element in each round, so each
				// round's element sees that round's value.
				System.setProperty("serverUrl", server);
				ExtEle e = element("EleSvg", "text", svg);
				BufferedImage img = paint(e);
				// getRGB on a TYPE_INT_RGB image reports an alpha byte of 0xff, so the mask keeps
				// only the colour.
				assertEquals(0x0000ff, img.getRGB(100, 75) & 0xffffff, server);
				assertEquals(0x0000ff, img.getRGB(170, 75) & 0xffffff, server);
				assertEquals(0xffffff, img.getRGB(5, 5) & 0xffffff, server);
				// The preferred width comes from the svg's own width attribute, 100, not from the
				// element's size of 200.
				assertEquals(100, e.getPreferredSize().width, server);
				// Text that is no SVG paints an error in the element instead of failing.
				assertTrue(count(paint(element("EleSvg", "text", "<svg")), 0, 0, 200, 40, Color.RED) > 0, server);
			}
		} finally {
			// The property is global to the JVM; clearing it keeps the server setting from leaking
			// into other tests.
			System.clearProperty("serverUrl");
		}
	}

	@Test
	void mapsShowServedImagesAtTheirOffsets() throws Exception {
		// try-with-resources stops the stub process even when an assertion fails.
		try (MapStubProcess stub = new MapStubProcess()) {
			// (0,0) at zoom 1 is world pixel (256,256), so the element's corner is (156,181).
			ExtEle gmap = element("EleGMap", "server", stub.url, "value", "0,0", "zoom", "1",
					"points", "10,10,Here,#ff0000,http://example.org/here");
			BufferedImage img = paint(gmap);
			// The points straddle the tile edge at world pixel 256. For example, 156+99=255 and
			// 156+100=256 in x, and 181+74=255 and 181+75=256 in y, so neighbouring points come
			// from different tiles.
			for (int[] p : new int[][] { { 5, 5 }, { 99, 70 }, { 100, 74 }, { 99, 75 }, { 150, 120 } }) {
				int wx = 156 + p[0], wy = 181 + p[1];
				// The tile index is the world pixel divided by the 256-pixel tile size: wx=256
				// gives tile x=1.
				BufferedImage tile = ImageIO.read(new URL(stub.url + "/vt/lyrs=m&x=" + wx / 256 + "&y=" + wy / 256 + "&z=1"));
				// The pixel within the tile is the remainder, so the element pixel must equal tile
				// pixel (wx % 256, wy % 256).
				assertEquals(tile.getRGB(wx % 256, wy % 256), img.getRGB(p[0], p[1]), "at " + p[0] + "," + p[1]);
			}
			// Point (10,10) is world pixel (270,241): its label is drawn at (114,66) with a link.
			assertTrue(count(img, 112, 50, 160, 70, Color.RED) > 5, "label");
			// Each point that has a link adds one MapArea to hrefs, and its text holds the link.
			assertEquals(1, gmap.hrefs.size());
			assertEquals("http://example.org/here", ((MapArea) gmap.hrefs.get(0)).text);

			// The static map is asked 64 pixels taller and drawn 32 pixels up.
			System.setProperty("map.staticUrl", stub.url + "/staticimage/v2?ak=test");
			img = paint(element("EleBaiduMap", "center", "116.40,39.91", "zoom", "11"));
			// The requested height is 150+64=214, and the 32-pixel shift is half of the extra 64,
			// so the element shows the middle 150 rows of the served picture.
			BufferedImage served = ImageIO.read(new URL(stub.url + "/staticimage/v2?center=116.40,39.91&width=200&height=214&zoom=11"));
			for (int[] p : new int[][] { { 0, 0 }, { 100, 75 }, { 10, 16 }, { 199, 149 } }) {
				// The painted pixel (x,y) must equal served pixel (x,y+32), because the drawing is
				// moved up by 32.
				assertEquals(served.getRGB(p[0], p[1] + 32), img.getRGB(p[0], p[1]), "at " + p[0] + "," + p[1]);
			}
			// A server that does not answer leaves the error in the element.
			System.setProperty("map.staticUrl", "http://127.0.0.1:1/staticimage/v2?ak=test");
			assertTrue(count(paint(element("EleBaiduMap", "center", "116.40,39.91", "zoom", "11")), 0, 0, 200, 40, Color.RED) > 0);
		} finally {
			// The property is cleared so the stub's address does not reach later tests.
			System.clearProperty("map.staticUrl");
		}
	}

	/**
	 * Packs an image as a base64 PNG data URL, so an element can take a picture through its src or
	 * shape attribute without any file.
	 */
	static String dataUrl(BufferedImage img) throws Exception {
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return "data:image/png;base64," + com.hg.util.HexUtil.encodeBase64(out.toByteArray());
	}

	@Test
	void patternElementsDrawTheirShapes() throws Exception {
		// A 2x1 picture, black then white, stretched over the box.
		BufferedImage half = new BufferedImage(2, 1, BufferedImage.TYPE_INT_RGB);
		// A new TYPE_INT_RGB image is all zeros, so only pixel (1,0) has to be set; pixel (0,0)
		// stays black.
		half.setRGB(1, 0, 0xffffff);
		String halfBlack = dataUrl(half);
		// Stripes every 10 pixels drop by the offset where the picture is dark.
		BufferedImage stripe = paint(element("EleStripe", "src", halfBlack, "spacing", "10", "offset", "4", "color", "#000000"));
		// At x=150, in the light half, the stripe stays on the multiple of 10 (y=20). At x=50, in
		// the dark half, it drops by the offset of 4 to y=24.
		assertTrue(dark(stripe, 150, 20) && !dark(stripe, 150, 24), "plain stripe");
		assertTrue(dark(stripe, 50, 24) && !dark(stripe, 50, 20), "dropped stripe");
		// Text at the grid points of the dark half only.
		BufferedImage text = paint(element("EleTextImg", "src", halfBlack, "text", "X", "fillColor", "#000000"));
		// Columns 96 to 104 are left out of both counts, which gives a margin around the boundary
		// at x=100.
		assertTrue(count(text, 0, 0, 96, 150, Color.BLACK) > 1000, "text on the dark half");
		assertEquals(0, count(text, 104, 0, 200, 150, Color.BLACK), "none on the light half");
		// Five strips coloured by the MD5 digest of the key.
		BufferedImage colors = paint(element("EleSColor", "key", "abc"));
		// "abc" is plain ASCII, so the default charset gives the same bytes on any platform.
		byte[] md5 = java.security.MessageDigest.getInstance("MD5").digest("abc".getBytes());
		for (int i = 0; i < 5; i++) {
			// Strip i takes digest bytes 3i, 3i+1 and 3i+2 as red, green and blue, so five strips
			// use 15 of the 16 MD5 bytes. The sample points 20, 60, ... 180 sit in the middle of
			// five 40-pixel strips across 200 pixels.
			assertEquals(new Color(md5[3 * i] & 0xff, md5[3 * i + 1] & 0xff, md5[3 * i + 2] & 0xff).getRGB(), colors.getRGB(20 + 40 * i, 75), "strip " + i);
		}
		// Loops from the centre out to the outline traced from a picture of a black disc.
		BufferedImage disc = new BufferedImage(100, 80, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = disc.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, 100, 80);
		g.setColor(Color.BLACK);
		g.fillOval(10, 10, 80, 60);
		g.dispose();
		// The shape picture is only 100x80, so its outline is scaled to the element's box.
		BufferedImage medal = paint(element("EleMedallion", "shape", dataUrl(disc), "density", "30", "color", "#000000"));
		assertTrue(dark(medal, 100, 75), "centre");
		// Black appears in each of the four border bands (left, right, top and bottom), so the
		// loops reach far from the centre.
		assertTrue(count(medal, 0, 0, 40, 150, Color.BLACK) > 0 && count(medal, 160, 0, 200, 150, Color.BLACK) > 0
				&& count(medal, 0, 0, 200, 30, Color.BLACK) > 0 && count(medal, 0, 120, 200, 150, Color.BLACK) > 0, "loops reach out");
		int ink = count(medal, 0, 0, 200, 150, Color.BLACK);
		// Between 500 and 7500 of the 30000 pixels means that loops are drawn but the shape is not
		// filled solid.
		assertTrue(ink > 500 && ink < 7500, "loops: " + ink);
	}

	@Test
	void jpdElementDrawsThePageOfAnExportedPackage(@TempDir File dir) throws Exception {
		File jpd = new File(dir, "two.jpd");
		// JUnit creates the folder for @TempDir and removes it, so the exported package does not
		// outlive the test.
		DocExporter.exportAs(DocExporterTest.twoPages(), jpd.getPath(), "jpd");
		BufferedImage first = paint(element("EleJpd", "url", jpd.getPath()));
		// With no page attribute, the first page is drawn, as the red image in first shows; page
		// "2" picks the second page.
		BufferedImage second = paint(element("EleJpd", "url", jpd.getPath(), "page", "2"));
		// page 1 holds the red image, page 2 only text
		assertTrue(count(first, 0, 0, 200, 150, Color.RED) > 20, "red image on page 1");
		assertEquals(0, count(second, 0, 0, 200, 150, Color.RED));
		// Fewer white pixels than all 200 * 150 means something, here the text, was drawn.
		assertTrue(count(second, 0, 0, 200, 150, Color.WHITE) < 200 * 150, "text on page 2");
	}
}
