/*
 * Map view that pans by dragging and zooms with the wheel between levels 0 and 19. origin is the
 * world-pixel position of the top-left corner at the current zoom. Painting draws the 256-pixel
 * tiles that cover the panel from PNG files in the project's "gmap" folder. For a missing tile it
 * starts one TileLoader thread, records the tile in pendingTiles and draws a loading icon.
 */
package com.hg.swing;

import com.beldarex.doc.ComboUtils;
import com.hg.util.UrlResource;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.geom.Point2D;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.swing.JComponent;

/**
 * Map view drawing cached 256-pixel tiles; missing tiles are loaded in the background.
 */
public class TileMapPanel extends JComponent {
	
	private Point dragStart;
	private Point origin = new Point(0, 0);
	private int zoom = 10;
	private boolean painting = false;
	private String cacheDirectory = null;
	/**
	 * Keys are tile names of the form "x,y,zoom". While a key is present, no second load is
	 * started for that tile.
	 */
	protected Map pendingTiles = new HashMap();
	
	public TileMapPanel() {
		addMouseListener(new MouseListener() {
			
			public void mouseReleased(MouseEvent e) {
				dragStart = null;
			}
			
			public void mousePressed(MouseEvent e) {
				dragStart = e.getPoint();
			}
			
			public void mouseExited(MouseEvent e) {
			}
			
			public void mouseEntered(MouseEvent e) {
			}
			
			public void mouseClicked(MouseEvent e) {
			}
		});

		
		addMouseMotionListener(new MouseMotionListener() {
			
			public void mouseMoved(MouseEvent e) {
			}
			
			public void mouseDragged(MouseEvent e) {
				if (dragStart != null) {
					// Moves origin against the mouse, so dragging right by 10 pixels brings in map
					// from 10 pixels further left.
					origin.translate(dragStart.x - (int)e.getPoint().getX(), dragStart.y - (int)e.getPoint().getY());
					dragStart = e.getPoint();
					repaint();
				}
			}
		});
		
		addMouseWheelListener(new MouseWheelListener() {
			
			public void mouseWheelMoved(MouseWheelEvent e) {
				zoomAt(e.getPoint(),  e.getWheelRotation());
			}
		});
	}
	
	protected void zoomAt(Point p, int delta) {
		// A wheel rotation of +1 zooms out by one level, and the result is clamped to 0..19.
		int newZoom = zoom-delta;
		if (newZoom > 19)
			newZoom = 19;
		else if (newZoom < 0)
			newZoom = 0;
		// Converts the cursor to world pixels and then to latitude and longitude at the old zoom.
		// centerAt then switches to the new zoom and centres the panel on that point.
		p.translate(origin.x, origin.y);
		centerAt(toLatLng(p), newZoom);
	}
	
    public void setBounds(int x, int y, int w, int h) {
		if (getWidth() != w || getHeight() != h) {
			// Keeps the centre fixed when the panel is resized: widening from 400 to 600 pixels
			// moves origin.x by -100.
			origin.translate((getWidth()-w)/2, (getHeight()-h)/2);
		}
		super.setBounds(x, y, w, h);
    }
    
    public void centerAt(Point2D latLng, int zoom) {
    	this.zoom = zoom;
    	origin = toPixelPoint(latLng);
    	origin.translate(-getWidth()/2, -getHeight()/2);
    	repaint();
    }
    
	private Point toPixelPoint(Point2D pt) {
		// Points hold latitude in x and longitude in y.
		return new Point(lonToX(pt.getY(), zoom), latToY(pt.getX(), zoom));
	}
	
	private Point2D.Double toLatLng(Point pt) {
		return new Point2D.Double(yToLat(pt.y, zoom), xToLon(pt.x, zoom));
	}
    
    /**
     * Converts a longitude to an x coordinate at the given zoom
     */
    private static int lonToX(double lon, int zoom) {
        // The world is 256 << zoom pixels wide. At zoom 0, longitude 0 gives 180*256/360 = 128,
        // the middle.
        return (int) ((lon + 180) * (256 << zoom) / 360);
    }

    /**
     * Converts an x coordinate to a longitude at the given zoom
     */
    private static double xToLon(int x, int zoom) {
    	return (((double)x) * 360) / (256 << zoom) - 180;
    }

    /**
     * Converts a latitude to a y coordinate at the given zoom
     */
    private static int latToY(double lat, int zoom) {
        double sin = Math.sin(lat * Math.PI / 180);
        // Mercator projection: latitude 0 gives sin 0 and log 1 = 0, so y = 128 << zoom, the
        // vertical middle.
        return (int) ((128 << zoom) * (1-(Math.log((1+sin)/(1-sin))/(2*Math.PI))));
    }

    /**
     * Converts a y coordinate to a latitude at the given zoom
     */
    private static double yToLat(int y, int zoom) {
    	double s = Math.pow(Math.E, 2*Math.PI*(1-((double)y)/(128 << zoom)));
        return Math.asin((s-1)/(s+1)) * 180 / Math.PI;
    }

    protected void paintComponent(Graphics g) {
    	// The flag stops a nested paint from running while tiles are drawn.
    	if ( ! painting) {
    		painting = true;
    		Point offset = new Point(origin.x % 256, origin.y % 256);
    		int tileX = origin.x / 256;
    		int tileY = origin.y / 256;
	    	// With inclusive loop bounds, a width of 600 gives w = 3 and draws columns 0 to 3,
	    	// which covers the partial tiles at the edges.
	    	int w = (int)Math.ceil(getWidth()) / 256 + 1;
	    	int h = (int)Math.ceil(getHeight()) / 256 + 1;
	    	FileInputStream is = null;
	    	for (int y = 0; y <= h; y++) {
	        	for (int x = 0; x <= w; x++) {
	        		// image:
	        		String tile = new StringBuilder().append(tileX+x).append(",").append(tileY+y).append(",").append(zoom).toString();
					File imgFile = tileFile(tile);
					if (imgFile.exists()) {
						try {
							is = new FileInputStream(imgFile);
							Image img = ImageIO.read(is);
							// Tiles are shifted by origin's remainder within 256. With origin.x =
							// 300, drawing starts at tile 1 placed at x = -44.
							g.drawImage(img, x*256-offset.x, y*256-offset.y, null);
						} catch (Exception e) {
						} finally {
							if (is != null) {
								try {
									is.close();
								} catch (IOException ignored) { }
							}
						}
					} else {
						// Tiles already being loaded stay blank until a later repaint finds their
						// file.
						if ( ! pendingTiles.containsKey(tile)) {
							pendingTiles.put(tile, null);
							new Thread(new TileLoader(this, imgFile, tileX+x, tileY+y, zoom)).start();
							drawLoading(g, x*256-offset.x, y*256-offset.y);
						}
					}
	        	}
	        }
    	}
    	painting = false;
    }
    
    private String getCacheDirectory() {
    	if (cacheDirectory == null) {
	    	// Resolved once and cached with a trailing slash, and the folder is created if it is
	    	// missing.
	    	File res = new File(UrlResource.resolve(ComboUtils.currentProject()) + "/gmap");
			if ( ! res.exists())
				res.mkdirs();
			cacheDirectory = res.getPath() + "/";
    	}
		return cacheDirectory;
    }
    
    private File tileFile(String tile) {
    	return new File(getCacheDirectory() + tile + ".png");
    }
    
	private void drawLoading(Graphics g, int x, int y) {
	    g.setFont(new Font("Dialog", Font.PLAIN, 12));
		g.setColor(Color.BLUE);
		g.drawImage(Resource.getIcon("runing").getImage(), x+80, y+110, null);
	}
}
