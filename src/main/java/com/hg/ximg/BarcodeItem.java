/*
 * Describes a barcode placed on a template image: its symbology name and encoded text are read
 * from and written back to a string map. run fills the text from parameters, and toRect turns the
 * item into a document element. Defaults are a QR code with empty text, and map keys override only
 * the fields they carry.
 */
package com.hg.ximg;

import com.beldarex.doc.BarcodeElement;
import com.beldarex.doc.Document2;
import com.beldarex.doc.PropertyMap;
import com.hg.util.StringUtil;

import java.awt.Color;
import java.util.Map;

public class BarcodeItem extends Item
{
  private String codeType;
  private String value;

  public BarcodeItem() {
    this.codeType = "QRCode";
    this.value = "";
  }

  public BarcodeItem(Map map) {
    this();
    setMap(map);
  }

  @Override
  public void setMap(Map map) {
    super.setMap(map);
    this.value = StringUtil.getString(map, "value", value);
    this.codeType = StringUtil.getString(map, "codeType", codeType);
  }

  @Override
  public Map toMap() {
    Map map = super.toMap();
    map.put("value", value);
    map.put("codeType", codeType);
    return map;
  }

  @Override
  public Item run(XImgParam param) {
    // Works on a copy rebuilt from toMap, so the template item keeps its own value; the copy's
    // value comes from the parameter whose key is this item's name.
    BarcodeItem item = (BarcodeItem) this.clone();
    item.value = param.getStringValue(item.getName());
    return item;
  }

  @Override
  public PropertyMap toRect(Document2 doc) {
    PropertyMap rect = super.toRect(doc);
    BarcodeElement element = new BarcodeElement(doc);
    element.left = 0;
    element.top = 0;
    element.width = this.width;
    element.height = this.height;
    element.barcodeType = this.codeType;
    element.value = this.value;
    element.color = null;
    element.color = Color.black;
    // QR codes are drawn inset by 10 on every side, so a 200 by 200 item yields an element at (10,
    // 10) sized 180 by 180; other types fill the whole item.
    if (element.barcodeType.equals("QRCode")) {
      int di = 10;
      element.left = di;
      element.top = di;
      element.width -= 2 * di;
      element.height -= 2 * di;
    }
    rect.children.add(element);
    return rect;
  }

  @Override
  protected Object clone() {
    return new BarcodeItem(toMap());
  }

  public String getCodeType() {
    return this.codeType;
  }

  public void setCodeType(String codeType) {
    this.codeType = codeType;
  }

  public String getValue() {
    return this.value;
  }

  public void setValue(String value) {
    this.value = value;
  }
}
