/*
 * Checks that TileMapPanel draws map tiles once they arrive and keeps a copy on disk. System
 * properties point the panel at a tile server run by MapStubProcess and at a temporary project
 * folder. The test first reads each expected tile straight from that server and samples the colour
 * at four view points. It then repaints the panel offscreen until those pixels match or the
 * retries run out.
 */
package com.hg.swing;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Graphics2D;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URL;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

class TileMapPanelTest {

	@Test
	void showsTilesAfterTheyLoad() throws Exception {
		// The temporary folder becomes doc.project; the tile file checked at the end must appear
		// under it.
		File project = Files.createTempDirectory("tiles").toFile();
		try (MapStubProcess stub = new MapStubProcess()) {
			// Both properties are set before the panel is built, so the panel sees them whenever
			// it reads them.
			System.setProperty("map.tileServer", stub.url);
			System.setProperty("doc.project", project.getPath());
			TileMapPanel panel = new TileMapPanel();
			panel.setSize(300, 200);
			// (0,0) at zoom 1 is world pixel (256,256): the view's corner is (106,156).
			panel.centerAt(new Point2D.Double(0, 0), 1);
			// Points in four tiles, with the colour each tile has there; the tiles load one by one.
			int[][] points = { { 10, 10 }, { 200, 50 }, { 120, 60 }, { 260, 190 } };
			int[] expected = new int[points.length];
			for (int k = 0; k < points.length; k++) {
				// View pixel plus corner gives the world pixel; dividing by 256 gives the tile,
				// the remainder the pixel inside it. For example, (200,50) becomes world
				// (306,206), which is tile x=1, y=0, pixel (50,206).
				int wx = 106 + points[k][0], wy = 156 + points[k][1];
				BufferedImage t = ImageIO.read(new URL(stub.url + "/vt/lyrs=m&x=" + wx / 256 + "&y=" + wy / 256 + "&z=1"));
				expected[k] = t.getRGB(wx % 256, wy % 256);
			}
			int[] seen = new int[points.length];
			// Up to 100 tries 100 ms apart, stopping as soon as all four sampled colours equal the
			// expected ones.
			for (int i = 0; i < 100 && !java.util.Arrays.equals(seen, expected); i++) {
				Thread.sleep(100);
				BufferedImage view = new BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB);
				Graphics2D g = view.createGraphics();
				panel.paint(g);
				g.dispose();
				for (int k = 0; k < points.length; k++)
					seen[k] = view.getRGB(points[k][0], points[k][1]);
			}
			assertTrue(new File(project, "gmap/1,0,1.png").exists());
			assertArrayEquals(expected, seen);
		} finally {
			// Cleared in finally so the settings never leak into later tests, even when an
			// assertion fails.
			System.clearProperty("map.tileServer");
			System.clearProperty("doc.project");
		}
	}
}
