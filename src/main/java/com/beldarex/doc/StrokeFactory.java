package com.beldarex.doc;

import com.hg.jpd.ShapeStroke;

import java.awt.Font;
import java.awt.Shape;
import java.awt.Stroke;

/**
 * 线条绘图工厂类。
 *
 */
public class StrokeFactory {

	/**
	 * 创建文字填充样式。
	 * 
	 * @param text 要填充的文字
	 * @param font 字体
	 * @param scale 水平缩放
	 * @param bold 是否加粗
	 * @return 样式
	 */
    public static Stroke createTextStroke(String text, Font font, boolean scale, boolean bold)
    {
      // Both factories only construct a ShapeStroke and pass the arguments through unchanged.
      return new ShapeStroke(text, font, scale, bold);
    }

	/**
	 * 用形状填充线条的样式。
	 * 
	 * @param shape 形状
	 * @param maxHeight 最大高度
	 * @return 样式
	 */
    public static Stroke createShapeStroke(Shape shape, float maxHeight)
    {
      return new ShapeStroke(shape, maxHeight);
    }
    
}
