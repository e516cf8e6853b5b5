/*
 * A text run that stands for a space of set width, optionally filled with repeats of a fill
 * string. measureSpace reports spaceWidth as the run's extent. paint draws only when spaceType is
 * non-empty, so an empty type gives blank space. The fill text is rebuilt from spaceType and
 * spaceWidth in both the constructor and load. toMap stores only those two values, not the text.
 */
package com.beldarex.doc;

import com.hg.util.StringUtil;
import com.hg.util.HexUtil;

import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.util.HashMap;

public class SpaceText extends TextRun
{
 public double spaceWidth;
 private String spaceType;

 public SpaceText( TextRun parent, String spaceType, double spaceWidth )
 {
  super(parent, " ");
  this.spaceType = spaceType;
  this.spaceWidth = spaceWidth;
  // The repeat count is spaceWidth divided by one fill string's width, truncated: width 30 with a
  // fill 4 wide gives 7 copies. super.measureSpace is used so this class's override, which would
  // return spaceWidth, is bypassed.
  if (this.spaceType.length() > 0)
    text = HexUtil.repeat(this.spaceType, (int) (this.spaceWidth / super.measureSpace(getTextFont(), this.spaceType, false).getWidth()));
 }

 public Rectangle2D measureSpace( Font font, String spaceType, boolean vertical )
 {
  // Measures one plain space for the cross extent, then replaces the extent along the flow (height
  // when vertical, width otherwise) with spaceWidth; the spaceType argument is not used.
  Rectangle2D r = super.measureSpace(font, " ", vertical);
  if (vertical)
    r.setFrame(r.getX(), r.getY(), r.getWidth(), spaceWidth);
  else
    r.setFrame(r.getX(), r.getY(), spaceWidth, r.getHeight());
  return r;
 }

 protected void paint( Graphics2D g2d, String spaceType, int row, int col, boolean vertical )
 {
  // The field only decides whether to paint; the text passed in is what gets drawn.
  if (this.spaceType.length() > 0)
    super.paint(g2d, spaceType, row, col, vertical);
 }

 public SpaceText( Document2 xdoc )
 {
  super(xdoc);
 }

 public SpaceText( Document2 xdoc, HashMap props )
 {
  super(xdoc, props);
 }

 protected void initDefaults()
 {
  super.initDefaults();
  type = "spaceText";
  text = " ";
  spaceType = "";
  spaceWidth = 0.0;
 }

 public boolean canContain( TextRun item )
 {
  // A space run never holds other runs.
  return false;
 }

 protected ContentNode createCopy( Document2 xdoc )
 {
  // Copies go through toMap, so besides the inherited properties only type and space carry over.
  return new SpaceText(xdoc, toMap());
 }

 public Object clone()
 {
  return new SpaceText(document, toMap());
 }

 public HashMap toMap()
 {
  HashMap props = super.toMap();
  props.put("space", String.valueOf(spaceWidth));
  props.put("type", spaceType);
  // Text is not stored; load rebuilds it from type and space.
  props.remove("TEXT");
  return props;
 }

 public void load( HashMap props )
 {
  super.load(props);
  // text is reset to one space before the rebuild, and the current spaceType and spaceWidth are
  // passed as the fallbacks when reading the map.
  text = " ";
  spaceType = StringUtil.getString(props, "type", spaceType);
  spaceWidth = StringUtil.getDouble(props, "space", spaceWidth);
  if (spaceType.length() > 0)
    text = HexUtil.repeat(spaceType, (int) (spaceWidth / super.measureSpace(getTextFont(), spaceType, false).getWidth()));
 }
}
