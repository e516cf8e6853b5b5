/*
 * Resizes a shape by slicing it along a weighted grid. The constructor parses
 * "columnWeights;rowWeights" into int arrays. scaleShape cuts the shape into grid cells, keeps
 * cells with positive weight at their original proportion, and stretches cells with negative
 * weight by a common factor so the total reaches the edit size. It then scales the result to
 * exactly editWidth by editHeight. Without a valid grid the shape is returned unchanged.
 */
package com.beldarex.doc;

import com.hg.util.IndexUtil;

import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;

public class GridShape {

	private int[] columnWeights;
	private int[] rowWeights;

	public GridShape(String grid) {
		// Weights are set only when the string has a ';' after its first character and splits into
		// exactly two parts; otherwise both arrays stay null.
		if (grid.indexOf(";") > 0) {
			String[] rc = grid.split(";");
			if (rc.length == 2) {
				String[] _w = rc[0].split(",");
				String[] _h = rc[1].split(",");
				if (_w.length > 0 && _h.length > 0) {
					columnWeights = new int[_w.length];
					rowWeights = new int[_h.length];
					for (int i = 0; i < columnWeights.length; i++) {
						columnWeights[i] = IndexUtil.toInt((Object) _w[i], 1);
						// A zero weight becomes 1; negative weights stay and mark stretchable
						// columns or rows.
						if (columnWeights[i] == 0) {
							columnWeights[i] = 1;
						}
					}
					for (int i = 0; i < rowWeights.length; i++) {
						rowWeights[i] = IndexUtil.toInt((Object) _h[i], 1);
						if (rowWeights[i] == 0) {
							rowWeights[i] = 1;
						}
					}
				}
			}
		}
	}

	public java.awt.Shape scaleShape(java.awt.Shape shape, int editWidth, int editHeight) {
		java.awt.Rectangle rect = shape.getBounds();
		editWidth = Math.max(1, editWidth);
		editHeight = Math.max(1, editHeight);
		if (columnWeights != null) {
			int columns = 0;
			int nColumns = 0;
			for (int i = 0; i < columnWeights.length; i++) {
				columns += Math.abs(columnWeights[i]);
				if (columnWeights[i] < 0) {
					nColumns += Math.abs(columnWeights[i]);
				}
			}
			int rows = 0;
			int nRows = 0;
			for (int i = 0; i < rowWeights.length; i++) {
				rows += Math.abs(rowWeights[i]);
				if (rowWeights[i] < 0) {
					nRows += Math.abs(rowWeights[i]);
				}
			}
			double cz = rect.getWidth() / columns;
			double rz = rect.getHeight() / rows;//正数的单位
			int columnUnit = 0;
			if (nColumns > 0) {
				// columnUnit scales negative columns so that fixed plus stretched width equals
				// editWidth: a shape 100 wide with "1,-2,1" has 50 fixed and 50 stretchable, so
				// editWidth 200 gives (200-50)/50 = 3.
				columnUnit = (int) Math.round((editWidth - ((double) (columns - nColumns)) / columns * rect.getWidth()) / ((double) nColumns / columns * rect.getWidth()));
			}
			columnUnit = Math.max(columnUnit, 0);
			int rowUnit = 0;
			if (nRows > 0) {
				rowUnit = (int) Math.round((editHeight - ((double) (rows - nRows)) / rows * rect.getHeight()) / ((double) nRows / rows * rect.getHeight()));
			}
			rowUnit = Math.max(rowUnit, 0);

			//按px分割原图
			java.awt.geom.Area area = new java.awt.geom.Area(shape);
			//生成的图形
			java.awt.geom.Area scaled = new java.awt.geom.Area();
			int r = 0;
			int r2 = 0;
			int c2 = 0;
			for (int i = 0; i < rowWeights.length; i++) {//排
				// When the unit is 0, rows with negative weight are left out entirely, and r2 does
				// not advance for them.
				if (rowWeights[i] > 0 || rowUnit > 0) {
					//生成此排图形
					int c = 0;
					int c3 = 0;
					for (int i2 = 0; i2 < columnWeights.length; i2++) {//列
						if (columnWeights[i2] > 0 || columnUnit > 0) {
							//生成此单元图形
							java.awt.Rectangle cellRect = new java.awt.Rectangle(rect.x + (int) (c * cz), rect.y + (int) (r * rz), (int) Math.max(Math.abs(columnWeights[i2]) * cz, 1), (int) Math
									.max(Math.abs(rowWeights[i]) * rz, 1));
							// Source cells use the original unit size and are at least 1 pixel,
							// which keeps the scale factors below from dividing by zero.
							java.awt.geom.Area cell = new java.awt.geom.Area(cellRect);
							cell.intersect(area);
							//转换为0点
							java.awt.geom.AffineTransform translate = new java.awt.geom.AffineTransform();
							translate.translate(-cellRect.x, -cellRect.y);
							java.awt.Shape toOrigin0 = translate.createTransformedShape(cell);
							//缩放到所占单元大小
							java.awt.Rectangle cellRect2 = new java.awt.Rectangle((int) Math.floor(c3 * cz), (int) Math.floor(r2 * rz), (int) Math.ceil(Math.abs(columnWeights[i2])
									* (columnWeights[i2] < 0 ? columnUnit : 1) * cz), (int) Math.ceil(Math.abs(rowWeights[i]) * (rowWeights[i] < 0 ? rowUnit : 1) * rz));
							java.awt.geom.AffineTransform scale = new java.awt.geom.AffineTransform();
							// Continuing the example, the middle cell goes from 50 to 150 pixels
							// wide, a factor of 3, while the outer cells keep factor 1.
							scale.scale(((double) cellRect2.width) / cellRect.width, ((double) cellRect2.height) / cellRect.height);
							java.awt.Shape cellScaled = scale.createTransformedShape(toOrigin0);
							//移动到正确位置
							java.awt.geom.AffineTransform translate2 = new java.awt.geom.AffineTransform();
							translate2.translate(cellRect2.x, cellRect2.y);
							java.awt.Shape moved = translate2.createTransformedShape(cellScaled);
							//add to scaled
							scaled.add(new java.awt.geom.Area(moved));
						}
						c += Math.abs(columnWeights[i2]);
						// c3 counts target units, so a negative column advances by columnUnit per
						// weight unit and a positive column by one.
						c3 += Math.abs(columnWeights[i2]) * (columnWeights[i2] < 0 ? columnUnit : 1);
					}
				}
				r += Math.abs(rowWeights[i]);
				r2 += Math.abs(rowWeights[i]) * (rowWeights[i] < 0 ? rowUnit : 1);
			}
			//再按最大宽度缩小
			Rectangle2D scr2 = scaled.getBounds2D();
			AffineTransform scale2 = new AffineTransform();
			// The last scale absorbs rounding of the units: with editWidth 210 the unit rounds to
			// 3, the slices total 200, and this factor is 1.05.
			scale2.scale(editWidth / scr2.getWidth(), editHeight / scr2.getHeight());
			java.awt.Shape res = scale2.createTransformedShape(scaled);
			return res;
		}
		return shape;
	}

}
