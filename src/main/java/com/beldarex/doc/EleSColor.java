/*
 * Fills an element with colors derived from the MD5 digest of its "key" attribute, splitting it
 * into bands, pie slices, nested rings or five repeated copies of a base shape, depending on
 * "viewType". buildBaseShape supplies the outline, which is either a custom path scaled to the
 * element box or a rounded rectangle. getShape returns the combined outline, and paint fills each
 * piece with its own color. Both methods repeat the same "five" layout arithmetic, so a change to
 * one layout must be mirrored in the other to keep the outline and the fill aligned.
 */
package com.beldarex.doc;

import com.hg.util.IndexUtil;
import com.hg.xdoc.ExtEle;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Arc2D;
import java.awt.geom.Area;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;
import java.security.MessageDigest;

/**
 * 色块
 */
public class EleSColor extends ExtEle {

	public EleSColor() {}
	
	/**
	 * 返回绘制形状
	 */
	public Shape getShape() {
		Shape shp = this.buildBaseShape();
		// In "five" mode the base shape is normalized into a 1000-unit cell: it is scaled to
		// 900x900, then shifted so its bounds start at (50,50), leaving a 50-unit margin on each
		// side. Other modes return the base shape unchanged.
		if (this.getAttribute("viewType").equals("five")) {
			// 规范化形状
			Rectangle2D rect = shp.getBounds2D();
			AffineTransform op = new AffineTransform();
			double size = 1000;
			op.scale(0.9 * size / rect.getWidth(), 0.9 * size / rect.getHeight());
			shp = op.createTransformedShape(shp);
			// 移动形状到原点
			rect = shp.getBounds2D();
			op = new AffineTransform();
			op.translate(-rect.getX() + 0.05 * size, -rect.getY() + 0.05 * 1000);
			shp = op.createTransformedShape(shp);
			int wd = this.getWidth();
			int hs = this.getHeight();
			int cnt = 5;
			// Wider than tall: five cells are placed side by side (5000 by 1000 units), then
			// scaled so each cell becomes wd/5 by hs. For wd=200 the x factor is 0.04, so each
			// copy spans 40 pixels.
			if (wd > hs) {// 横条
				GeneralPath gp = new GeneralPath();
				op.setToIdentity();
				for (int i = 0; i < cnt; i++) {
					gp.append(op.createTransformedShape(shp), false);
					op.translate(size, 0);
				}
				op.setToIdentity();
				op.scale(wd * (1.0 / cnt) / size, hs / size);
				return op.createTransformedShape(gp);
			} else if (wd == hs) {// 圆圈
				double agl = 2.0 * Math.PI / cnt;
				GeneralPath gp = new GeneralPath();
				op.setToIdentity();
				op.translate(2.0 * size, 0);
				Shape slyShp = op.createTransformedShape(shp);
				op.setToIdentity();
				for (int i = 0; i < cnt; i++) {
					gp.append(op.createTransformedShape(slyShp), false);
					op.rotate(agl, 2.5 * size, 2.5 * size);
				}
				// 放到原点附近
				AffineTransform opTmp = new AffineTransform();
				opTmp.translate(0, 200);
				Shape gpTmp = opTmp.createTransformedShape(gp);
				// 缩放到合适比例
				AffineTransform opTmp0 = new AffineTransform();
				opTmp0.scale(wd * 0.2 / size, wd * 0.2 / size);
				return opTmp0.createTransformedShape(gpTmp);
			} else {// 竖条
				GeneralPath gp = new GeneralPath();
				op.setToIdentity();
				for (int i = 0; i < cnt; i++) {
					gp.append(op.createTransformedShape(shp), false);
					op.translate(0, size);
				}
				op.setToIdentity();
				op.scale(wd / size, hs * (1.0 / cnt) / size);
				return op.createTransformedShape(gp);
			}
		} else {
			return shp;
		}
	}
	
	/**
	 * 绘制基础形状
	 */
	private Shape buildBaseShape() {
		String sdata = this.getAttribute("shape");
		Shape shp;
		// A non-empty "shape" attribute is parsed as a path or image outline. It is stretched
		// independently on each axis to the element's width and height, then moved so its bounding
		// box starts at the origin.
		if (sdata.length() > 0) {// 定制
			shp = ShapePaths.parsePathOrImage(sdata);
			// 缩放到指定大小
			Rectangle2D rect = shp.getBounds2D();
			AffineTransform op = new AffineTransform();
			op.scale(this.getWidth() / rect.getWidth(), this.getHeight() / rect.getHeight());
			shp = op.createTransformedShape(shp);
			// 移动形状到原点
			rect = shp.getBounds2D();
			op = new AffineTransform();
			op.translate(-rect.getX(), -rect.getY());
			shp = op.createTransformedShape(shp);
		} else {// 默认矩形
			shp = ShapePaths.roundedRect(this.getWidth(), this.getHeight(), this.getAttribute("arc"));
		}
		return shp;
	}
	
	/**
	 * 绘制
	 */
	public void paint(Graphics2D g2) {
		// Drawing goes to a child context clipped to the element box; the original g2 is used only
		// to report errors.
		Graphics2D g2D = (Graphics2D) g2.create(0, 0, getWidth(), getHeight());
		Shape shp = getExtShape();
		try {
			String dgtSter = this.getAttribute("key");
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			// An MD5 digest is 16 bytes, so cnt below is 16/3 = 5, and piece i takes bytes 3i,
			// 3i+1 and 3i+2 as red, green and blue. getBytes here uses the platform default
			// charset.
			byte[] bkey = md5.digest(dgtSter.getBytes());
			int wd = this.getWidth();
			int hs = this.getHeight();
			int cnt = bkey.length / 3;
			String viewType = this.getAttribute("viewType");
			// The alpha value, read with 255 as the default, is clamped into 0..255, the range the
			// Color constructor accepts.
			int alpha = IndexUtil.toInt(this.getAttribute("alpha"), 255);
			if (alpha < 0) {
				alpha = 0;
			} else if (alpha > 255) {
				alpha = 255;
			}
			// Rebuilds the same normalized 1000-unit cell as getShape, so each of the five copies
			// can be filled separately with its own color.
			if (viewType.equals("five")) {
				Shape slyShp = this.buildBaseShape();
				// 规范化形状
				Rectangle2D rect = slyShp.getBounds2D();
				AffineTransform op = new AffineTransform();
				double size = 1000;
				op.scale(0.9 * size / rect.getWidth(), 0.9 * size / rect.getHeight());
				slyShp = op.createTransformedShape(slyShp);
				// 移动形状到原点
				rect = slyShp.getBounds2D();
				op = new AffineTransform();
				op.translate(-rect.getX() + 0.05 * size, -rect.getY() + 0.05 * 1000);
				slyShp = op.createTransformedShape(slyShp);
				
				// Copy i is shifted i cells right and then scaled with the same factors as
				// getShape, so each colored piece lands on its part of the outline.
				if (wd > hs) {// 横条
					for (int i = 0; i < cnt; i++) {
						Shape nodeShp;
						if (i > 0) {
							AffineTransform nodeOp = new AffineTransform();
							nodeOp.translate(i * size, 0);
							nodeShp = nodeOp.createTransformedShape(slyShp);
						} else {
							nodeShp = slyShp;
						}
						AffineTransform nodeOp = new AffineTransform();
						nodeOp.scale(wd * (1.0 / cnt) / size, hs / size);
						nodeShp = nodeOp.createTransformedShape(nodeShp);
						
						int r = this.channelValue(bkey, i * 3);
						int g = this.channelValue(bkey, i * 3 + 1);
						int b = this.channelValue(bkey, i * 3 + 2);
						g2D.setColor(new Color(r, g, b, alpha));
						g2D.fill(nodeShp);
					}
				} else if (wd == hs) {// 圆圈
					// Copy i is rotated by i*72 degrees from the x=2000 start, then shifted and
					// scaled like the square case in getShape.
					double agl = 2.0 * Math.PI / cnt;
					AffineTransform nodeOp = new AffineTransform();
					nodeOp.translate(2.0 * size, 0);
					Shape nodeShp = nodeOp.createTransformedShape(slyShp);
					for (int i = 0; i < cnt; i++) {
						Shape cShp;
						if (i > 0) {
							AffineTransform nodeOp0 = new AffineTransform();
							nodeOp0.rotate(agl * i, 2.5 * size, 2.5 * size);
							cShp = nodeOp0.createTransformedShape(nodeShp);
						} else {
							cShp = nodeShp;
						}
						// 放到原点附近
						AffineTransform opTmp = new AffineTransform();
						opTmp.translate(0, 200);
						Shape cShpTmp = opTmp.createTransformedShape(cShp);
						// 缩放到合适比例
						AffineTransform opTmp0 = new AffineTransform();
						opTmp0.scale(wd * 0.2 / size, wd * 0.2 / size);
						cShpTmp = opTmp0.createTransformedShape(cShpTmp);
						
						int r = this.channelValue(bkey, i * 3);
						int g = this.channelValue(bkey, i * 3 + 1);
						int b = this.channelValue(bkey, i * 3 + 2);
						g2D.setPaint(new Color(r, g, b, alpha));
						g2D.fill(cShpTmp);
					}
				} else {// 竖条
					AffineTransform nodeOp = new AffineTransform();
					for (int i = 0; i < cnt; i++) {
						Shape nodeShp;
						if (i > 0) {
							AffineTransform nodeOp0 = new AffineTransform();
							nodeOp0.translate(0, i * size);
							nodeShp = nodeOp0.createTransformedShape(slyShp);
						} else {
							nodeShp = slyShp;
						}
						nodeOp = new AffineTransform();
						nodeOp.scale(wd / size, hs * (1.0 / cnt) / size);
						nodeShp = nodeOp.createTransformedShape(nodeShp);
						int r = this.channelValue(bkey, i * 3);
						int g = this.channelValue(bkey, i * 3 + 1);
						int b = this.channelValue(bkey, i * 3 + 2);
						g2D.setPaint(new Color(r, g, b, alpha));
						g2D.fill(nodeShp);
					}
				}
			} else {
				// The other modes cut the clipped element shape into cnt pieces. The solid color
				// is set first, and ghbar or gvbar replace it with a gradient before the fill.
				AffineTransform op = new AffineTransform();
				for (int i = 0; i < cnt; i++) {
					int r = this.channelValue(bkey, i * 3);
					int g = this.channelValue(bkey, i * 3 + 1);
					int b = this.channelValue(bkey, i * 3 + 2);
					g2D.setPaint(new Color(r, g, b, alpha));
					Shape nodeShp;
					if (viewType.equals("pie")) {// 饼图
						Arc2D nodeArc = new Arc2D.Double();
						// Slice i starts at 90-72i degrees and sweeps -72 degrees, so slices run
						// clockwise from the top. The radius max(wd,hs) overshoots the box, and
						// the intersection trims each slice to the outline.
						nodeArc.setArcByCenter(wd / 2, hs / 2, Math.max(wd, hs), -(360.0 / cnt) * i + 90.0, -(360.0 / cnt), Arc2D.PIE);
						nodeShp = this.intersect(shp, nodeArc);
					} else if (viewType.equals("ring")) {// 圆环
						op.setToIdentity();
						// Ring i is the shape scaled by 1-i/cnt and shifted by i/cnt of half the
						// box. For cnt=5 and i=2 the scale is 0.6 and the offset 0.2*wd, so a
						// shape starting at the origin stays centered. Later, smaller rings paint
						// over earlier ones.
						op.scale(1.0 - ((double) i / cnt), 1.0 - ((double) i / cnt));
						nodeShp = op.createTransformedShape(shp);
						
						op.setToIdentity();
						op.translate(((double) i / cnt) * wd / 2.0, ((double) i / cnt) * hs / 2.0);
						nodeShp = op.createTransformedShape(nodeShp);
						
					} else if (viewType.equals("hbar") || viewType.equals("ghbar")) {// 横条
						// Row i starts at floor(i*hs/cnt) and is ceil(hs/cnt) tall, so rounding
						// leaves no gaps. For hs=103 the rows start at 0, 20, 41, 61 and 82, each
						// 21 tall, overlapping by a pixel where needed.
						nodeShp = this.intersect(shp, new Rectangle2D.Double(0,
								Math.floor(((double) i / cnt) * hs), wd,
								Math.ceil((double) hs / cnt)));
						if (viewType.equals("ghbar")) {// 渐变
							// The gradient runs top to bottom over the row's bounds, from piece
							// i's color to piece i+1's; the last piece wraps to color 0.
							int idx1 = i;
							int idx2 = i + 1;
							if (idx2 == cnt) {
								idx2 = 0;
							}
							Rectangle2D rect = nodeShp.getBounds();							
							int r1 = channelValue(bkey, idx1 * 3);
							int g1 = channelValue(bkey, idx1 * 3 + 1);
							int b1 = channelValue(bkey, idx1 * 3 + 2);
							Color color1 = new Color(r1, g1, b1, alpha);
							int r2 = channelValue(bkey, idx2 * 3);
							int gg2 = channelValue(bkey, idx2 * 3 + 1);
							int b2 = channelValue(bkey, idx2 * 3 + 2);
							Color color2 = new Color(r2, gg2, b2, alpha);							
							GradientPaint paint = new GradientPaint((float) rect.getCenterX(), (float) rect.getY(), color1,
									(float) rect.getCenterX(), (float) rect.getY() + (float) rect.getHeight(), color2, false);
							g2D.setPaint(paint);
						}
					} else {// 竖条
						// Any other viewType lands here: columns are cut the same way as the rows
						// above, using wd in place of hs.
						nodeShp = this.intersect(shp, new Rectangle2D.Double(
								Math.floor(((double) i / cnt) * wd), 0,
								Math.ceil((double) wd / cnt), hs));
						if (viewType.equals("gvbar")) {// 渐变
							// The gradient runs left to right across the column, from piece i's
							// color to the next piece's; the last piece wraps to color 0.
							int idx1 = i;
							int idx2 = i + 1;
							if (idx2 == cnt) {
								idx2 = 0;
							}
							Rectangle2D rect = nodeShp.getBounds();
							
							int r1 = channelValue(bkey, idx1 * 3);
							int g1 = channelValue(bkey, idx1 * 3 + 1);
							int b1 = channelValue(bkey, idx1 * 3 + 2);
							Color color1 = new Color(r1, g1, b1, alpha);
							int r2 = channelValue(bkey, idx2 * 3);
							int gg2 = channelValue(bkey, idx2 * 3 + 1);
							int b2 = channelValue(bkey, idx2 * 3 + 2);
							Color color2 = new Color(r2, gg2, b2, alpha);
							GradientPaint paint = new GradientPaint((float) rect.getX(), (float) rect.getCenterY(), color1,
									(float) rect.getX() + (float) rect.getWidth(), (float) rect.getCenterY(), color2, false);
							g2D.setPaint(paint);
						}
					}
					g2D.fill(nodeShp);
				}
			}
		} catch (Exception ex) {
			// Any exception is painted as an error on the unclipped context; pieces already filled
			// stay drawn.
			ErrorPainter.paintError(g2, ex);
		}
		// Disposal runs on both paths because the catch does not rethrow.
		g2D.dispose();
	}
	
	/**
	 * 返回两个形状相交部分
	 */
	private Shape intersect(Shape a, Shape b) {
		// Area intersection works on filled regions, so the result is empty when the shapes don't
		// overlap.
		Area aa = new Area(a);
		Area ab = new Area(b);
		aa.intersect(ab);
		return aa;
	}
	
	/**
	 * 颜色通道值
	 */
	private int channelValue(byte[] bColor, int chan) {
		// An index past the array end yields mid-level 128 instead of throwing.
		if (chan >= bColor.length) {
			return 128;
		} else {
			// Masking with 0xff turns the signed byte into 0..255; for example, byte -1 becomes
			// 255.
			return (int) (bColor[chan] & 0xff);
		}
	}
	
}
