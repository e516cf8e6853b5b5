/*
 * Builds a striped pattern outline over a grid of points, shifting the points wherever an
 * image-derived mask is set, so the image shows through as offset stripes. PatternGrid supplies
 * the grid, the mask and the final path.
 */
package com.beldarex.doc;

import com.hg.util.IndexUtil;
import com.hg.xdoc.ExtEle;

import java.awt.Point;
import java.awt.Shape;

/**
 * 扫描文图案
 */
public class EleStripe extends ExtEle {

	/**
	 * 返回绘制形状
	 */
	public Shape getShape() {
		int offset = IndexUtil.toInt(this.getAttribute("offset", "1"));
		// A zero offset becomes 1, so masked points always move.
		if (offset == 0) {
			offset = 1;
		}		
		// 图案点阵
		Point[][] pts = PatternGrid.gridPointsStep(this.getWidth(), this.getHeight(),
				IndexUtil.toInt(this.getAttribute("spacing", "2")));
		// 镂空标记
		boolean[][] opts = PatternGrid.imageToBoolGrid(this.getAttribute("src"), this.getAttribute("drawType"),
				this.getWidth(), this.getHeight());
		// 条纹类型
		int drawType = IndexUtil.toInt(this.getAttribute("stripeType", "1"));
		if (opts != null && opts.length > 0) {
			for (int i = 0; i < pts.length; i++) {
				for (int j = 0; j < pts[i].length; j++) {
					// The mask is tiled: each point's y picks the column and its x picks the row,
					// each taken modulo the mask size.
					int x = pts[i][j].y % opts[0].length;
					int y = pts[i][j].x % (opts.length);
					// 是否需镂空
					boolean pressed = opts[y][x];
					if (pressed) {
						// Stripe type 3 shifts masked points left and down; every other type
						// shifts them right and down.
						if (drawType == 3) {
							pts[i][j].x -= offset;
							pts[i][j].y += offset;

						} else {
							pts[i][j].x += offset;
							pts[i][j].y += offset;
						}
					}
				}
			}
		}
		return PatternGrid.gridPath(pts, drawType);
	}

}
