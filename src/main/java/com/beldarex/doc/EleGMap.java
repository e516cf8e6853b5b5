/*
 * Renders a map view by stitching together 256-pixel tiles from a configurable tile server around
 * a centre point, then overlays text labels for the listed points. The tile mosaic is cached in an
 * image and rebuilt only when the centre, zoom or element size changes. Labels and their links are
 * drawn on every paint, directly onto the target graphics. Coordinates use the Web Mercator
 * projection, in which the world at zoom z spans 256·2^z pixels.
 */
package com.beldarex.doc;

import com.hg.util.UrlResource;
import com.hg.util.IndexUtil;
import com.hg.util.SysMgr;
import com.hg.util.TextFormat;
import com.hg.xdoc.ExtEle;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.InputStream;

import javax.imageio.ImageIO;

public class EleGMap extends ExtEle {
	
	private BufferedImage image=null;
	/**
	 * Holds the centre x, centre y, zoom, width and height from the last rebuild; the initial
	 * zeros cannot prevent the first build because image is null then.
	 */
	private double[] lastCoords=new double[]{0,0,0,0,0};
	private Point centerPixel=new Point(0,0); //相对地图左上角的绝对像素
	/**
	 * setCenter and toPixel both use this field, so setCenter must run before points are
	 * projected.
	 */
	private int zoom=10;
	
	/**
	 * Missing parts default to 0, so "30" becomes (30, 0).
	 */
	private Point2D parsePoint(String value){
		String[] s=value.split(",");
		return new Point2D.Double(IndexUtil.toDouble(s.length>0?s[0]:"0"),IndexUtil.toDouble(s.length>1?s[1]:"0"));
	}
	
	public void paint(Graphics2D g) {
		
		BufferedImage tile=null;
		Graphics2D big=null;
		
		// The first number is used as latitude and the second as longitude, as toPixel shows.
		Point2D centerPoint=parsePoint(getAttribute("value"));
		
		double[] coords=new double[]{
			centerPoint.getX(),
			centerPoint.getY(),
			(double)IndexUtil.toDouble(getAttribute("zoom")),
			getWidth(),
			getHeight()
		};
		boolean changed=false;
		for (int i=0;i<coords.length;i++){
			if (lastCoords[i]!=coords[i]){
				changed=true;
				break;
			}
		}
		if (image==null || changed){
			setCenter(new Point2D.Double(coords[0],coords[1]),(int)coords[2]);
			image=new BufferedImage(getWidth(),getHeight(),BufferedImage.TYPE_INT_RGB);
			big=(Graphics2D)image.getGraphics();
			big.setRenderingHints(g.getRenderingHints());
			big.setColor(Color.WHITE);
			big.fillRect(0,0, getWidth(),getHeight());
			
			// centerPixel now holds the world pixel of the image's top-left corner; for example,
			// 1000,700 gives tile column 3, row 2 and offsets 232,188, so the first tile is drawn
			// 232 pixels left and 188 pixels up.
			Point tileOffset=new Point(centerPixel.x%256,centerPixel.y%256);
			int x=centerPixel.x/256;
			int y=centerPixel.y/256;
			int colCount=(int)Math.ceil(getWidth())/256+1;
			int rowCount=(int)Math.ceil(getHeight())/256+1;
						
			String ser=getAttribute("server");
			if (ser.length()==0) ser=SysMgr.getProperty("map.tileServer", "http://mt1.google.cn");
			String lan=getAttribute("language");
			if (lan.length()==0) lan="zh-CN";

			// Both loops are inclusive and fetch one row and column beyond the counts, so the
			// shifted grid still covers the right and bottom edges.
			for (int r=0;r<=rowCount;r++)
				for (int c=0;c<=colCount;c++){
					tile=fetchTile(ser,lan,x+c,y+r,zoom);
					// Tiles that fail to load are skipped, which leaves the white background
					// showing.
					if (tile!=null){
						big.drawImage(tile,c*256-tileOffset.x,r*256-tileOffset.y,null);
					}
				}
			
			String[] points=getAttribute("points").split("\n");
			for (int i=0;i<points.length;i++){
				
				String[] s=points[i].split(",");
				if (s.length>1){
					
					Point np=toPixel(parsePoint(s[0]+","+s[1]));
					np.x-=centerPixel.x;
					np.y-=centerPixel.y;

					if (np.x>0 && np.x<getWidth() && np.y>0 && np.y<getHeight()){
					}
				}
			}
			
			big.dispose();
			
			// Recorded only after a full rebuild, so the next paint compares against these inputs.
			lastCoords=coords;
		}

		g.drawImage(image, 0,0,getWidth(),getHeight(), null);

		// Each line is lat,lon,label[,colour[,link]]; only points that have a label and lie
		// strictly inside the element are drawn, with the label 6 pixels below the point.
		String[] points=getAttribute("points").split("\n");
		g.setFont(XFont.createFont(XFont.defaultFontName,Font.BOLD,XFont.defaultFontSize));
		for (int i=0;i<points.length;i++){
			
			String[] s=points[i].split(",");
			if (s.length>1){
				
				Point np=toPixel(parsePoint(s[0]+","+s[1]));
				np.x-=centerPixel.x;
				np.y-=centerPixel.y;

				if (np.x>0 && np.x<getWidth() && np.y>0 && np.y<getHeight() && s.length>2){
					Color color=Color.BLACK;
					if (s.length>3) color=TextFormat.toColor(s[3],Color.BLACK);
					g.setColor(color);
					Point ntip=new Point(np.x,np.y+6);
					ErrorPainter.drawString(g, s[2], ntip.x,ntip.y);
					if (s.length>4){
						Rectangle2D ntRect=g.getFont().getStringBounds(s[2], g.getFontRenderContext());
						// The clickable area is the label's text bounds placed at the baseline
						// where it was drawn.
						ntRect.setFrame(ntip.x, ntip.y+ntRect.getY(), ntRect.getWidth(), ntRect.getHeight());
						addHref(g,ntRect,s[4]);
					}
				}
			}
		}
		
	}
	
	/**
	 * Any failure while downloading or decoding returns null instead of throwing.
	 */
	private BufferedImage fetchTile(String server,String language,int x,int y,int zoom){
		BufferedImage tileImg=null;
		
        try {
        	InputStream stream=new UrlResource(server+
        		"/vt/lyrs=m@146000000&hl="+language+"&x="+x+"&y="+y+"&z="+zoom).getInputStream();
            tileImg=ImageIO.read(stream);
            stream.close();
        } catch (Exception e) {
        }
		
		return tileImg;
	}

	private void setCenter(Point2D coor,int z){
		zoom=z;
		centerPixel=toPixel(coor);
		// Moving back by half the element size makes centerPixel the top-left corner of the view.
		centerPixel.translate(-getWidth()/2, -getHeight()/2);
	}
	
	private Point toPixel(Point2D p){
		return new Point(lonToPixelX(p.getY(), zoom), latToPixelY(p.getX(), zoom));
	}

	//经度转像素
	private static int lonToPixelX(double lon,int zoom){
		// Longitude 0 at zoom 1 gives 180·512/360 = 256, the middle of a 512-pixel world.
		return (int)((lon+180) * (256<<zoom) / 360);
	}
	
	//纬度转像素
	private static int latToPixelY(double lat,int zoom){
		double sin=Math.sin(lat*Math.PI/180);
		// Latitude 0 gives sin 0 and log 1 = 0, so y = 128·2^zoom, the vertical middle; y grows
		// toward the south.
		return (int)((128<<zoom) * (1-Math.log((1+sin) / (1-sin)) / (2*Math.PI)));
	}



}
