/*
 * An image placed on the template. Its source string travels through the string map under "src",
 * run replaces it with the parameter named by the item, and toRect emits an image box fitted into
 * the item's frame.
 */
package com.hg.ximg;

import com.beldarex.doc.ImageBox;
import com.beldarex.doc.Document2;
import com.beldarex.doc.PropertyMap;
import com.hg.util.StringUtil;

import java.util.Map;

public class ImageItem extends Item
{
  private String src;

  public ImageItem() {
    this.src = "";
  }

  public ImageItem(Map map) {
    this();
    setMap(map);
  }

  @Override
  public void setMap(Map map) {
    super.setMap(map);
    this.src = StringUtil.getString(map, "src", src);
  }

  @Override
  public Map toMap() {
    Map map = super.toMap();
    map.put("src", src);
    return map;
  }

  @Override
  public Item run(XImgParam param) {
    ImageItem item = (ImageItem) this.clone();
    item.src = param.getStringValue(item.getName());
    return item;
  }

  @Override
  public PropertyMap toRect(Document2 doc) {
    ImageBox rect = new ImageBox(doc);
    applyStyle(rect);
    rect.src = this.src;
    rect.scaleMode = ImageBox.SCALE_FIT;
    return rect;
  }

  @Override
  protected Object clone() {
    return new ImageItem(this.toMap());
  }

  public String getSrc() {
    return this.src;
  }

  public void setSrc(String src) {
    this.src = src;
  }

  /**
   * The value of this item is its source, so generic value access reads and writes src.
   */
  @Override
  public String getValue() {
    return getSrc();
  }

  @Override
  public void setValue(String value) {
    setSrc(value);
  }

}
