/*
 * A single-line text label that fits its font to the item height. Fields come from and go to the
 * string map like other items, and run fills the text from the parameter named by the item. toRect
 * emits a frame holding one run whose font size computeFontSize derives. TextAreaItem builds on
 * these fields and overrides the sizing.
 */
package com.hg.ximg;

import com.beldarex.doc.Block;
import com.beldarex.doc.Document2;
import com.beldarex.doc.FontRenderHints;
import com.beldarex.doc.PropertyMap;
import com.beldarex.doc.TextRun;
import com.beldarex.doc.XFont;
import com.hg.util.StringUtil;
import com.hg.util.TextFormat;

import java.awt.Color;
import java.awt.Font;
import java.awt.geom.Rectangle2D;
import java.util.Map;

public class TextItem extends Item
{
  protected String text;
  protected String fontName;
  protected boolean bold;
  protected boolean italic;
  protected String fontColor;
  protected String align;

  public TextItem() {
    this.text = "";
    this.fontName = "";
    this.bold = false;
    this.italic = false;
    this.fontColor = "";
    this.align = "left";
  }

  public TextItem(Map map) {
    this();
    setMap(map);
  }

  @Override
  public void setMap(Map map) {
    super.setMap(map);

    this.fontName = StringUtil.getString(map, "fontName", fontName);
    this.bold = StringUtil.getBoolean(map, "bold", bold);
    this.italic = StringUtil.getBoolean(map, "italic", italic);
    this.align = StringUtil.getString(map, "align", align);
    this.fontColor = StringUtil.getString(map, "fontColor", fontColor);
    this.text = StringUtil.getString(map, "text", text);
  }

  @Override
  public Item run(XImgParam param) {
    TextItem item = (TextItem) this.clone();
    item.text = param.getStringValue(item.getName());
    return item;
  }

  @Override
  public PropertyMap toRect(Document2 doc) {
    PropertyMap rect = super.toRect(doc);
    rect.sizeMode = "autofont";
    rect.verticalAlign = "center";
    Block block = new Block(doc);
    block.align = this.align;
    TextRun textRun = block.newRun();
    textRun.text = text;
    textRun.fontSize = computeFontSize();
    textRun.fontName = this.fontName;
    textRun.bold = this.bold;
    textRun.italic = this.italic;
    // Text falls back to black when fontColor yields no colour, unlike the frame colours in Item,
    // which fall back to null.
    textRun.color = TextFormat.toColor(fontColor, Color.black);
    rect.children.add(block);
    return rect;
  }

  /**
   * Starts with the item height as the font size and measures the text. While the measured height
   * exceeds the item height and the size is above 10, it derives a font at the current size and
   * steps down by one. Finally it subtracts 4, so a 30-high item whose text fits at once yields
   * 26, and items 10 high or less skip the loop and get height minus 4.
   */
  protected int computeFontSize() {
    int style = 0;
    if (bold) {
      style |= Font.BOLD;
    }
    if (italic) {
      style |= Font.ITALIC;
    }
    int fontSize = this.getHeight();
    Font font = XFont.createFont(fontName, style, fontSize, text);
    while (fontSize > 10) {
      Rectangle2D r = font.getStringBounds(text, FontRenderHints.DEFAULT);
      if (r.getHeight() > this.getHeight()) {
        font = font.deriveFont((float) fontSize);
        fontSize--;
        continue;
      } else {
        break;
      }
    }
    fontSize -= 4;
    return fontSize;
  }

  @Override
  public Map toMap() {
    Map map = super.toMap();
    map.put("fontName", fontName);
    map.put("bold", String.valueOf(bold));
    map.put("italic", String.valueOf(italic));
    map.put("fontColor", fontColor);
    map.put("align", align);
    map.put("text", text);
    return map;
  }

  /**
   * Returns the text of this item
   */
  public String getValue() {
    return getText();
  }

  public void setValue(String v) {
    setText(v);
  }

  /**
   * Copies are rebuilt through toMap, so any field that must survive run has to be written by
   * toMap and read by setMap.
   */
  @Override
  protected Object clone() {
    return new TextItem(this.toMap());
  }

  public String getText() {
    return text;
  }

  public void setText(String text) {
    this.text = text;
  }

  public String getFontName() {
    return fontName;
  }

  public void setFontName(String fontName) {
    this.fontName = fontName;
  }

  public boolean isBold() {
    return bold;
  }

  public void setBold(boolean bold) {
    this.bold = bold;
  }

  public boolean isItalic() {
    return italic;
  }

  public void setItalic(boolean italic) {
    this.italic = italic;
  }

  public String getFontColor() {
    return fontColor;
  }

  public void setFontColor(String fontColor) {
    this.fontColor = fontColor;
  }

  public String getAlign() {
    return align;
  }

  public void setAlign(String align) {
    this.align = align;
  }

}
