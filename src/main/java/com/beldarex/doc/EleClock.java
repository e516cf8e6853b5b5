/*
 * Draws an analogue clock face in the element's bounds, showing either the current time or a fixed
 * time from the value attribute. All drawing happens in a 200-unit square space that is scaled to
 * the element's width and height on a child graphics, which is disposed at the end. getShape
 * reports the inscribed ellipse as the outline.
 */
package com.beldarex.doc;

import com.hg.xdoc.ExtEle;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Rectangle2D;
import java.util.Calendar;

public class EleClock extends ExtEle {

	public void paint(Graphics2D g) {
		Calendar now=Calendar.getInstance();
		// HOUR is the 12-hour field, 0..11.
		double h=now.get(Calendar.HOUR);
		double m=now.get(Calendar.MINUTE);
		double s=now.get(Calendar.SECOND);
		String value=getAttribute("value");
		// The value is read as h:m:s; any part that is missing or not an integer keeps the
		// current-time value, so "3" overrides only the hour.
		if (value.length()>0){
			String[] items=value.split(":");
			try{ h=Integer.parseInt(items[0]);}catch (Exception e){}
			try{ m=Integer.parseInt(items[1]);}catch (Exception e){}
			try{ s=Integer.parseInt(items[2]);}catch (Exception e){}
		}

		final double clockSize=200;
        Graphics2D g2d=(Graphics2D)g.create(0,0,getWidth(),getHeight());
        g2d.scale(getWidth()/clockSize,getHeight()/clockSize);
		Color color=getColor();
		if (color==null) color=Color.BLACK;
		g2d.setColor(color);
		String fontName=getAttribute("fontName");
		if (fontName.length()==0) fontName=XFont.defaultFontName;
		g2d.setFont(XFont.createFont(fontName,Font.PLAIN,20));
		
		Font font=g2d.getFont();
		// The numbers 1..12 lie on a circle of radius 3/8 of (200 minus twice the stroke width),
		// at 30 degrees per hour with 12 at the top; each is centred on its point using half its
		// measured width and height.
		for (int i=0;i<12;i++){
			int pos=i+1;
			Rectangle2D rect=font.getStringBounds(String.valueOf(pos), g2d.getFontRenderContext());
			if (rect.getHeight()<font.getSize()) rect.setFrame(rect.getX(),rect.getY(),rect.getWidth(),font.getSize()+1);
			ErrorPainter.drawString(g2d,String.valueOf(pos),
				(int)(clockSize/2+Math.cos(Math.PI/6*pos-Math.PI/2)*(clockSize-getStrokeWidth()*2)*3/8-rect.getWidth()/2),
				(int)(clockSize/2+Math.sin(Math.PI/6*pos-Math.PI/2)*(clockSize-getStrokeWidth()*2)*3/8+rect.getHeight()/2-4));
		}
		
		g2d.setStroke(new BasicStroke(2));
		for (int i=0;i<12;i++){
			 // Every third tick (12, 3, 6, 9) is drawn thicker; rotating 30 degrees about the
			 // centre after each tick brings the next one to the top, and twelve rotations return
			 // to the starting orientation.
			 g2d.setStroke(new BasicStroke(i%3==0?4:1)); 
			 g2d.drawLine((int)(clockSize/2),0,(int)(clockSize/2),(int)(clockSize/20+getStrokeWidth()));
			 g2d.rotate(Math.PI/6,clockSize/2,clockSize/2);
	    }
		
		// The hour hand angle is a fraction of a full turn; 3:30:00 gives 3.5/12, about 0.292 turn
		// or 105 degrees. Each hand rotates, draws straight up and rotates back, so the next hand
		// starts from an unrotated frame.
		double oy=(h+m/60+s/3600)/12;
		g2d.setStroke(new BasicStroke(4)); 
		g2d.rotate(oy*Math.PI*2,clockSize/2,clockSize/2);
	    g2d.drawLine(((int)clockSize)/2,((int)clockSize)/2,((int)clockSize)/2,((int)clockSize)*3/10);
	    g2d.rotate(-oy*Math.PI*2,clockSize/2,clockSize/2);
		
		oy=m/60+s/3600;
		g2d.setStroke(new BasicStroke(2)); 
		g2d.rotate(oy*Math.PI*2,clockSize/2,clockSize/2);
	    g2d.drawLine(((int)clockSize)/2,((int)clockSize)/2,((int)clockSize)/2,((int)(clockSize*2/10)));
		g2d.rotate(-oy*Math.PI*2,clockSize/2,clockSize/2);
		
		oy=s/60;
		g2d.setStroke(new BasicStroke(1)); 
		final double rOrigin=clockSize/60;
		g2d.fill(new Ellipse2D.Double(clockSize/2-rOrigin,clockSize/2-rOrigin,rOrigin*2,rOrigin*2));
		g2d.rotate(oy*Math.PI*2,clockSize/2,clockSize/2);
	    // The second hand runs past the centre down to y=120, forming a short tail.
	    g2d.drawLine(((int)clockSize)/2,((int)(clockSize*3/5)),((int)clockSize)/2,((int)(clockSize/10)));
		g2d.rotate(-oy*Math.PI*2,clockSize/2,clockSize/2);

		g2d.dispose();
	}

	public Shape getShape() {
		return new Ellipse2D.Double(0,0,getWidth(),getHeight());
	}

}
