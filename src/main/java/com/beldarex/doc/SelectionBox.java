/*
 * Rectangle that paints the editor's selection frame with a dashed stroke and reports its position
 * and size in the status bar. In draw mode it outlines the box. In align mode it snaps itself to
 * the grid and draws guide lines through its edges across the whole owner.
 */
package com.beldarex.doc;

import com.hg.swing.SwingUtil;

import java.awt.BasicStroke;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;

/**
 * 在编辑器中选择矩形区域。
 *
 */
public class SelectionBox extends Rectangle
{
  //编辑器对象
  private Cursors owner;
  //选择框的模式
  public static int MODE_NONE = 0;
  public static int MODE_DRAW = 1;
  public static int MODE_ALIGN = 2;
  private int mode = MODE_NONE;
  //是否使用边界
  private boolean useInset = false;
  
  public SelectionBox(Cursors owner, boolean useInset)
  {
    this.owner = owner;
    this.useInset = useInset;
  }
  
  /**
   * 设置选择对齐区域。
   * @param mode 选择框的模式
   */
  public void setMode(int mode)
  {
    this.mode = mode;
  }
  
  /**
   * 显示选择框。
   * @param g 图形环境。
   */
  protected void paintSelection(Graphics g)
  {
    if(mode == MODE_NONE)
      return;
    Rectangle rc;
    rc = (Rectangle)this.getBounds();
    // The inset shrinks the box by the editor pad on each side. For example, pad 2 turns
    // 10,10,100x50 into 12,12,96x46, and the status receives 10, 10, 96 and 46 through
    // toUnitString.
    int pix = (useInset) ? owner.context.getPad() : 0;
    if(pix > 0)
      rc.setFrame(rc.getX() + pix, rc.getY() + pix, rc.getWidth() - pix * 2, rc.getHeight() - pix * 2);
    Graphics2D g2 = (Graphics2D)g;
    g2.setStroke(new BasicStroke(1f, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_BEVEL, 0, new float[]{4f}, 0));
    StringBuffer tips = new StringBuffer();
    Editor doc = owner.context;
    tips.append("x:").append(doc.toUnitString((int)rc.getX() - pix)).append(",");
    tips.append("y:").append(doc.toUnitString((int)rc.getY() - pix)).append(",");
    tips.append("w:").append(doc.toUnitString((int)rc.getWidth())).append(",");
    tips.append("h:").append(doc.toUnitString((int)rc.getHeight()));
    owner.context.setStatus(tips.toString());
    g2.setColor(SwingUtil.getSelectionColor());
    if(mode == MODE_DRAW)
    {
      g2.draw(rc);
    }
    else if(mode == MODE_ALIGN)
    {
      // Snapping changes this box itself, so the snapped bounds outlast the paint. The status text
      // set above still shows the unsnapped values.
      setBounds((int)(Math.round(x / doc.getGridSize()) * doc.getGridSize()),
                (int)(Math.round(y / doc.getGridSize()) * doc.getGridSize()),
                (int)(Math.round(width / doc.getGridSize()) * doc.getGridSize()),
                (int)(Math.round(height / doc.getGridSize()) * doc.getGridSize()));
      int w = owner.getWidth();
      int h = owner.getHeight();
      g.drawLine(0, y, w, y);
      g.drawLine(0, y + height, w, y + height);
      g.drawLine(x, 0, x, h);
      g.drawLine(x + width, 0, x + width, h);
    }
  }
}
