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

  public void setMap(Map map) {
    this.name = StringUtil.getValue(map, "name", name);
    this.x = StringUtil.getValue(map, "x", x);
    this.y = StringUtil.getValue(map, "y", y);
    this.width = StringUtil.getValue(map, "width", width);
    this.height = StringUtil.getValue(map, "height", height);
    this.rotate = StringUtil.getValue(map, "rotate", rotate);
    this.href = StringUtil.getValue(map, "href", href);
    this.borderRadius = StringUtil.getValue(map, "borderRadius", borderRadius);
    this.borderWidth = StringUtil.getValue(map, "borderWidth", borderWidth);
    this.borderColor = StringUtil.getValue(map, "borderColor", borderColor);
    this.backColor = StringUtil.getValue(map, "backColor", backColor);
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
    rect.borderColor = null;
    applyStyle(rect);
    return rect;
  }

  protected void applyStyle(PropertyMap rect) {
    rect.x = x;
    rect.y = y;
    rect.width = width - 1;
    rect.height = height - 1;
    rect.rotate = rotate;
    rect.href = href;
    rect.radius = String.valueOf(borderRadius);
    rect.borderWidth = borderWidth;
    rect.borderColor = TextFormat.toColor(borderColor, null);
    rect.backColor = TextFormat.toColor(backColor, null);
  }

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
