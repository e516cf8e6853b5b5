/*
 * Produces a radially hatched outline, starting from a path or image given in the shape attribute
 * or, failing that, from the element's rectangle. The result is then stretched and shifted so that
 * it fills the element's bounds exactly.
 */
package com.beldarex.doc;

import com.hg.util.IndexUtil;
import com.hg.xdoc.ExtEle;

import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;

public class EleMedallion extends ExtEle {

	public Shape getShape() {
		
		String s=getAttribute("shape");
		Shape shape=null;
		if (s.length()>0) shape=ShapePaths.parsePathOrImage(s);
		if (shape==null) shape=new Rectangle(0,0,getWidth(),getHeight());
		
		// A semicolon-separated list of numbers, passed unchanged to the hatch routine; amplitude
		// defaults to 0.5 and density to 20.
		String[] sCenterOffset=getAttribute("centerOffset","1").split(";");
		double[] centerOffset=new double[sCenterOffset.length];
		for (int i=0;i<sCenterOffset.length;i++){
			centerOffset[i]=IndexUtil.toDouble(sCenterOffset[i]);
		}
		
		Shape result=ShapePaths.radialHatch(shape,
				IndexUtil.toDouble(getAttribute("amplitude","0.5")),
				IndexUtil.toInt(getAttribute("density","20")),
				centerOffset);
		
		Rectangle2D rect=result.getBounds2D();
		
		AffineTransform af=new AffineTransform();
		// The scale is the target size over the current bounds; a 50x25 result in a 200x100
		// element scales by 4 in both directions, and the translation then moves the scaled
		// bounds' corner to 0,0.
		af.scale(getWidth()/rect.getWidth(), getHeight()/rect.getHeight());
		result=af.createTransformedShape(result);
		rect=result.getBounds2D();
		
		AffineTransform af2=new AffineTransform();
		af2.translate(-rect.getX(),-rect.getY());
		result=af2.createTransformedShape(result);
		return result;
	}
	
}
