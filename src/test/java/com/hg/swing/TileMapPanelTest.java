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
		File project = Files.createTempDirectory("tiles").toFile();
		try (MapStubProcess stub = new MapStubProcess()) {
			System.setProperty("map.tileServer", stub.url);
			System.setProperty("doc.project", project.getPath());
			TileMapPanel panel = new TileMapPanel();
			panel.setSize(300, 200);
			// (0,0) at zoom 1 is world pixel (256,256): the view's corner is (106,156).
			panel.centerAt(new Point2D.Double(0, 0), 1);
			BufferedImage tile = ImageIO.read(new URL(stub.url + "/vt/lyrs=m&x=1&y=0&z=1"));
			int px = 200, py = 50; // in tile (1,0) at (50,206)
			BufferedImage view = null;
			for (int i = 0; i < 100 && (view == null || view.getRGB(px, py) != tile.getRGB(50, 206)); i++) {
				Thread.sleep(100);
				view = new BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB);
				Graphics2D g = view.createGraphics();
				panel.paint(g);
				g.dispose();
			}
			assertTrue(new File(project, "gmap/1,0,1.png").exists());
			for (int[] p : new int[][] { { 10, 10 }, { px, py }, { 120, 60 }, { 260, 190 } }) {
				int wx = 106 + p[0], wy = 156 + p[1];
				BufferedImage t = ImageIO.read(new URL(stub.url + "/vt/lyrs=m&x=" + wx / 256 + "&y=" + wy / 256 + "&z=1"));
				assertEquals(t.getRGB(wx % 256, wy % 256), view.getRGB(p[0], p[1]), "at " + p[0] + "," + p[1]);
			}
		} finally {
			System.clearProperty("map.tileServer");
			System.clearProperty("doc.project");
		}
	}
}
