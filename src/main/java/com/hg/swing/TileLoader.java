/*
 * Runs off the event thread to download one tile image, store it as PNG in the cache file, and
 * tell the panel when done. The panel's pendingTiles holds keys of loads in progress. run always
 * removes its key at the end, on the event thread, whether the load worked or not.
 */
package com.hg.swing;

import com.hg.util.SysMgr;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import javax.imageio.ImageIO;
import javax.swing.SwingUtilities;

/**
 * Fetches one map tile into the panel's cache file, then lets the panel paint it. The tile server
 * is the setting "map.tileServer", asked in EleGMap's form (server/vt/...&x=&y=&z=).
 */
public class TileLoader implements Runnable {

	private TileMapPanel panel;
	private File file;
	private int x;
	private int y;
	private int zoom;

	public TileLoader(TileMapPanel panel, File file, int x, int y, int zoom) {
		this.panel = panel;
		this.file = file;
		this.x = x;
		this.y = y;
		this.zoom = zoom;
	}

	public void run() {
		try {
			String url = SysMgr.getProperty("map.tileServer", "http://mt1.google.cn")
					+ "/vt/lyrs=m@146000000&hl=zh-CN&x=" + x + "&y=" + y + "&z=" + zoom;
			BufferedImage img;
			InputStream in = new URL(url).openStream();
			try {
				img = ImageIO.read(in);
			} finally {
				// The stream is closed even when reading throws.
				in.close();
			}
			// Written aside and moved, so a paint never reads a half-written tile. An answer that
			// is no image leaves no file.
			if (img != null) {
				File tmp = new File(file.getPath() + ".part");
				// The tile is stored as PNG whatever format the server sent.
				ImageIO.write(img, "png", tmp);
				Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
		} catch (Exception e) {
		}
		// The key is dropped on the event thread, where paintComponent adds keys. Only a loaded
		// tile repaints; one that failed is asked again on the next paint.
		final String key = x + "," + y + "," + zoom;
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				panel.pendingTiles.remove(key);
				if (file.exists()) {
					panel.repaint();
				}
			}
		});
	}
}
