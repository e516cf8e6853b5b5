/*
 * Base for all template items: a named frame with position, size, rotation, border, background and
 * link, stored as strings in a map and read back from it. Subclasses extend setMap and toMap with
 * their own keys and copy themselves by rebuilding from toMap. run returns such a copy filled from
 * parameters, and toRect converts the frame into a styled document shape.
 */
package com.hg.ximg;

import com.beldarex.doc.Document2;
import com.beldarex.doc.PropertyMap;
import com.hg.util.StringUtil;
import com.hg.util.TextFormat;

import java.util.HashMap;
import java.util.Map;

public class Item implements Comparable
{
  protected String name = "";
  protected int x = 0;
  protected int y = 0;
  protected int width = 1;
  protected int height = 1;
  protected int rotate = 0;
  protected int borderRadius = 0;
  protected int borderWidth = 0;
  protected String borderColor = "";
  protected String backColor = "";
  protected String href = "";

  public Item() {
  }

  public Item(Map map) {
    this();
    setMap(map);
  }

  /**
   * Each key missing from the map keeps the current field value, so a partial map updates only
   * what it names.
   */
  public void setMap(Map map) {
    this.name = StringUtil.getString(map, "name", name);
    this.x = StringUtil.getInt(map, "x", x);
    this.y = StringUtil.getInt(map, "y", y);
    this.width = StringUtil.getInt(map, "width", width);
    this.height = StringUtil.getInt(map, "height", height);
    this.rotate = StringUtil.getInt(map, "rotate", rotate);
    this.href = StringUtil.getString(map, "href", href);
    this.borderRadius = StringUtil.getInt(map, "borderRadius", borderRadius);
    this.borderWidth = StringUtil.getInt(map, "borderWidth", borderWidth);
    this.borderColor = StringUtil.getString(map, "borderColor", borderColor);
    this.backColor = StringUtil.getString(map, "backColor", backColor);
  }

  public int getX() {
    return x;
  }

  public void setX(int x) {
    this.x = x;
  }

  public int getY() {
    return y;
  }

  public void setY(int y) {
    this.y = y;
  }

  public int getWidth() {
    return width;
  }

  public void setWidth(int width) {
    this.width = width;
  }

  public int getHeight() {
    return height;
  }

  public void setHeight(int height) {
    this.height = height;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  /**
   * Numbers are stored as strings so that setMap can read them back with getInt when a copy is
   * rebuilt from this map.
   */
  public Map toMap() {
    Map map = new HashMap();
    map.put("name", name);
    map.put("x", String.valueOf(x));
    map.put("y", String.valueOf(y));
    map.put("width", String.valueOf(width));
    map.put("height", String.valueOf(height));
    map.put("rotate", String.valueOf(rotate));
    map.put("borderRadius", String.valueOf(borderRadius));
    map.put("borderWidth", String.valueOf(borderWidth));
    map.put("borderColor", borderColor);
    map.put("backColor", backColor);
    map.put("href", href);
    return map;
  }

  public Item run(XImgParam param) {
    return new Item(toMap());
  }

  public PropertyMap toRect(Document2 doc) {
    PropertyMap rect = new PropertyMap(doc);
    rect.color = null;
    applyStyle(rect);
    return rect;
  }

  protected void applyStyle(PropertyMap rect) {
    rect.left = x;
    rect.top = y;
    // The shape spans one less than the item size, so a 100 by 40 item gives a 99 by 39 shape.
    rect.width = width - 1;
    rect.height = height - 1;
    rect.rotate = rotate;
    rect.href = href;
    rect.arc = String.valueOf(borderRadius);
    rect.strokeWidth = borderWidth;
    // Border and background colours use null as the fallback when the string yields no colour.
    rect.color = TextFormat.toColor(borderColor, null);
    rect.fillColor = TextFormat.toColor(backColor, null);
  }

  /**
   * Orders items top to bottom, then left to right within a row: (x 5, y 10) comes before (0, 20)
   * and after (3, 10).
   */
  public int compareTo(Object obj) {
    if (obj instanceof Item) {
      Item item = (Item) obj;
      if (item.y == y) {
        return x - item.x;
      }
      return y - item.y;
    }
    return 0;
  }

  /**
   * overridden by items that carry a value
   */
  public String getValue() {
    return "";
  }

  /**
   * overridden by items that carry a value
   */
  public void setValue(String v) {
  }

}
