/*
 * Builds the element outline from its bounding rectangle plus straight rays from a corner, with
 * the number and direction of rays taken from the value attribute.
 */
package com.beldarex.doc;

import com.hg.util.IndexUtil;
import com.hg.xdoc.ExtEle;

import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.GeneralPath;

public class EleBias extends ExtEle {
	
	public Shape getShape() {
		GeneralPath shape=new GeneralPath(); 
		shape.append(new Rectangle(0,0,getWidth(),getHeight()),true);
		// The value defaults to 1; positive values fan rays out from the top-left corner, and
		// negative values fan them from the bottom-right corner.
		int value=IndexUtil.toInt(getAttribute("value", "1"));
		if (value>0){
			for (int i=1;i<=value/2;i++){
				// For value 4, i runs from 1 to 2 with divisor 3, so rays meet the bottom edge at
				// 1/3 and 2/3 of the width and the right edge at 1/3 and 2/3 of the height;
				// integer division rounds each step down.
				shape.moveTo(0,0); shape.lineTo(getWidth()/(value/2+1)*i,getHeight()); 
				shape.moveTo(0,0); shape.lineTo(getWidth(),getHeight()/(value/2+1)*i); 
			}
			// An odd count adds the corner-to-corner diagonal.
			if (value%2==1) {
				shape.moveTo(0,0); shape.lineTo(getWidth(),getHeight());
			}
		}else if (value<0){
			value=Math.abs(value);
			for (int i=1;i<=value/2;i++){
				shape.moveTo(getWidth(),getHeight()); shape.lineTo(getWidth()/(value/2+1)*i,0); 
				shape.moveTo(getWidth(),getHeight()); shape.lineTo(0,getHeight()/(value/2+1)*i); 
			}
			if (value%2==1) {
				shape.moveTo(0,0); shape.lineTo(getWidth(),getHeight());
			}
		}

		return shape;
	}
	
}
