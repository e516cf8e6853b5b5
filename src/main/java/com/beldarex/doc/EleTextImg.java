/*
 * Builds a vector shape that draws an image as text: characters of the text attribute are placed
 * at grid points and sized by a level read from an integer grid made from the src image. The grid
 * repeats through modulo indexing, cells of level 7 or more stay blank, and glyph outlines are
 * cached per character and size.
 */
package com.beldarex.doc;

import com.hg.xdoc.ExtEle;

import java.awt.Point;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.util.HashMap;

public class EleTextImg extends ExtEle
{	
	public Shape getShape() 
	{
		String text = getAttribute("text");
		if(text.length() == 0)
		{
			text = "■";
		}
		Point[][] patternDot = PatternGrid.gridPoints(getWidth(), getHeight());//网格点坐标
		int[][] src = PatternGrid.imageToIntGrid(getAttribute("src"), getAttribute("drawType"), getWidth(), getHeight());		
		
		GeneralPath path = new GeneralPath();
		
		// A null or empty grid returns an empty path.
		if(src != null &&src.length > 0)
		{
			int points = 10;							//最大字号
			int fontStyle = 0;							//字形
			String fontName = getAttribute("fontName", XFont.defaultFontName);
			
			HashMap<String, Shape> fontShapes = new HashMap<String, Shape>();	//字体缓存
			
			String s = "";
			int iChar = 0;
			
			AffineTransform at = new AffineTransform();
			for(int r=0; r<patternDot.length; r++)
			{
				for(int c=0; c<patternDot[r].length; c++)
				{
					int level = src[patternDot[r][c].x%src.length][patternDot[r][c].y%src[0].length];//用GENGPATH点对样式数组长度取模,达到循环平铺效果
					// A lower level gives a larger glyph: level 0 uses size 10 shifted by (-4,
					// +4), and level 6 uses size 4 shifted by (-1, +1).
					if(level < 7)
					{
						at.setToTranslation(patternDot[r][c].x-4 + level/2f, patternDot[r][c].y+4 - level/2f);
						s = String.valueOf(text.charAt(iChar%text.length()));
						String key = new StringBuffer(String.valueOf(s)).append(":").append(points - level).toString();						
						if(!fontShapes.containsKey(key))
						{
							fontShapes.put(key, ErrorPainter.textToShape(s, XFont.createFont(fontName, fontStyle, points-level, s)));
						}
				    	// The character index advances only when a glyph is placed, so the text
				    	// cycles through the drawn cells.
				    	iChar ++;
				    	
				    	path.append(at.createTransformedShape(fontShapes.get(key)), false);
					}
				}
			}
		}
		
		return path;
	}
}
