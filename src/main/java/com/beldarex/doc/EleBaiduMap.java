/*
 * Renders a static map image for the element by building a request URL from its center, zoom,
 * size, points and paths attributes, downloading that image and drawing it. The downloaded picture
 * is kept in an off-screen buffer tagged with a key made of every input that affects the request.
 * Repaints with unchanged settings only copy the buffer and make no network call. Any failure
 * while building or fetching the image is painted as an error message into the buffer instead of
 * being thrown.
 */
package com.beldarex.doc;

import com.hg.data.Row;
import com.hg.data.RowSet;
import com.hg.util.RowSetUtil;
import com.hg.util.SysMgr;
import com.hg.util.TextFormat;
import com.hg.xdoc.ExtEle;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.net.URL;

import javax.imageio.ImageIO;

public class EleBaiduMap extends ExtEle {

	private BufferedImage image=null;
	private String lastKey="";
	
	public void paint(Graphics2D g) {

		Graphics2D big=null;
		
		String center=getAttribute("center");
		String zoom=getAttribute("zoom");
		String points=getAttribute("points");
		String paths=getAttribute("paths");
		
		// All inputs are joined with a separator, so any change, including either colour, forces a
		// new download.
		String key=center+"@@"+zoom+"@@"+getWidth()+"@@"+getHeight()+"@@"+points+"@@"+paths
				+"@@"+TextFormat.format(getColor())+"@@"+TextFormat.format(getFillColor());
		if (image==null || !key.equals(lastKey)){
			lastKey=key;
			
			image=new BufferedImage(getWidth(),getHeight(),BufferedImage.TYPE_INT_RGB);
			big=(Graphics2D)image.getGraphics();
		
			try{			
				// The map is requested 64 pixels taller than the element and drawn 32 pixels
				// higher, which trims a 32-pixel strip from the top and the bottom; for example, a
				// 300-high element requests height 364.
				int offy=32;
				big.setRenderingHints(g.getRenderingHints());
				big.setColor(Color.WHITE);
				big.fillRect(0,0, getWidth(),getHeight());
				
				StringBuffer url=new StringBuffer(SysMgr.getProperty("map.staticUrl", "http://api.map.baidu.com/staticimage/v2?ak=YOUR_BAIDU_AK"));
				url.append("&center=").append(center);
				url.append("&width=").append(getWidth());
				url.append("&height=").append(getHeight()+offy*2);
				url.append("&zoom=").append(zoom);
				
				if (points.length()>0){
					StringBuffer sb=new StringBuffer();
					StringBuffer sbLabels=new StringBuffer();
					// In each parsed row, field 0 is the marker location and the optional field 1
					// is its label text; markers and label styles are each joined with "|".
					RowSet rs=RowSetUtil.parse(points);
					for (int i=0;i<rs.size();i++) {
						Row row=rs.get(i);
						if (i>0){
							sb.append("|");
							if (row.fieldSize()>1) sbLabels.append("|");
						}
						sb.append(row.get(0).toString());
						if (row.fieldSize()>1) 
							sbLabels.append(row.get(1).toString()).append(",1,16,0xff0000,0xffffff,1");
					}
					if (sb.length()>0) {
						url.append("&markers=").append(sb.toString());
						if (sbLabels.length()>0) {
							url.append("&labels=").append(sb.toString());
							url.append("&labelStyles=").append(sbLabels.toString());
						}
					}
				}		

				if (paths.length()>0){
					// Newlines separate several paths and become the "|" separator used in the
					// request.
					String surl=paths.replace('\n', '|');
					url.append("&paths=").append(surl);
					Color color=getColor();
					if (color==null) color=Color.black;
					url.append("&pathStyles=").append(colorToHex(color));
					// The stroke width is rounded and clamped to 3..32, so 1.2 becomes 3 and 40
					// becomes 32.
					url.append(","+Math.min(Math.max((int)Math.round(getStrokeWidth()),3),32));
					if (getFillColor()!=null) {
						// Fill opacity is sent as alpha/255, so alpha 128 gives about 0.502;
						// without a fill colour, opacity 1 is sent.
						url.append(","+(getFillColor().getAlpha()/255.0));
						url.append(","+colorToHex(getFillColor()));
					} else
						url.append(","+1);
				}
				
				big.drawImage(ImageIO.read(new URL(url.toString())),0,-offy, null);
				
			}catch (Exception e){
				ErrorPainter.paintError(big, e.getMessage());
			}
			
			// Runs after the catch, so the buffer graphics is released both after a successful
			// download and after an error was painted.
			big.dispose();
		}

		g.drawImage(image, 0,0,getWidth(),getHeight(), null);
	}

	private String colorToHex(Color color) {
		// Rebuilding the colour from getRGB drops its alpha; the first character of the formatted
		// text is replaced by "0x" and the rest is lower-cased.
		return "0x"+(TextFormat.format(new Color(color.getRGB())).substring(1)).toLowerCase();
	}

}
