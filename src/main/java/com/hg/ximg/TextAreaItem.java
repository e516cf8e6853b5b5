/*
 * A multi-line text box whose content may be plain text, HTML, or text in other document formats,
 * laid out into a document frame. run copies the item, fills the text from parameters and lays it
 * out, caching the frame in layoutRect, which toRect then returns. With autoHeight on, layout
 * measures the real content height and the item acts as a block item: runBlock grows its band to
 * that height by tiling the band image.
 */
package com.hg.ximg;

import com.beldarex.doc.DocExporter;
import com.beldarex.doc.Document2;
import com.beldarex.doc.ContentNode;
import com.beldarex.doc.HtmlConverter;
import com.beldarex.doc.JsonCodec;
import com.beldarex.doc.KeywordBuilder;
import com.beldarex.doc.PropertyMap;
import com.beldarex.doc.TextRun;
import com.beldarex.doc.XFont;
import com.hg.doc.HeadingUtil;
import com.hg.util.HgLogger;
import com.hg.util.StringUtil;
import com.hg.util.TextFormat;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.TexturePaint;
import java.awt.image.BufferedImage;
import java.io.StringReader;
import java.util.List;
import java.util.Map;

public class TextAreaItem extends TextItem implements BlockItem
{

  private int fontSize;
  private int lineSpacing;
  private String format;
  private boolean autoHeight;

  /**
   * Frame produced by layoutText. It stays null until run or toRect lays it out, and it is not
   * carried through toMap, so clones start without it.
   */
  private PropertyMap layoutRect = null;

  public TextAreaItem() {
    this.fontSize = XFont.defaultFontSize;
    this.lineSpacing = 0;
    this.format = "text";
    this.autoHeight = false;
  }

  public TextAreaItem(Map map) {
    this();
    setMap(map);
  }

  @Override
  public void setMap(Map map) {
    super.setMap(map);
    this.fontSize = StringUtil.getInt(map, "fontSize", fontSize);
    this.lineSpacing = StringUtil.getInt(map, "lineSpacing", lineSpacing);
    this.format = StringUtil.getString(map, "format", format);
    this.autoHeight = StringUtil.getBoolean(map, "autoHeight", autoHeight);
  }

  @Override
  public boolean isBlock() {
    return autoHeight;
  }

  @Override
  protected int computeFontSize() {
    // Unlike TextItem, the size comes from the fontSize setting rather than being fitted to the
    // height, with 6 as the floor.
    return Math.max(fontSize, 6);
  }

  @Override
  public Item run(XImgParam param) {
    TextAreaItem item = (TextAreaItem) this.clone();
    item.text = param.getStringValue(item.getName());
    item.layoutText();
    return item;
  }

  private void layoutText() {
    // Takes the frame, border and fill from TextItem but drops its single fitted run, then
    // switches to normal sizing with top alignment.
    layoutRect = super.toRect(new Document2());
    layoutRect.children.clear();
    layoutRect.sizeMode = "normal";
    layoutRect.verticalAlign = "top";
    if (text.length() > 0) {
      Document2 doc = null;
      try {
        if (format.equals("html")) {
          doc = HtmlConverter.parse(new StringReader(text), "");

        } else if (format.equals("xdoc")) {
          String t = text.trim();
          // xdoc text starting with { or [ is read as JSON and text starting with < by
          // KeywordBuilder; anything else leaves doc null and falls through to the plain run
          // below.
          if (t.startsWith("{") || t.startsWith("[")) {
            doc = JsonCodec.parse(t);

          } else if (t.startsWith("<")) {
            doc = KeywordBuilder.parse(t);
          }

        } else if (format.equals("file")) {
          doc = DocExporter.parseDocument(text);
        }

      } catch (Exception err) {
        HgLogger.error(err);
      }
      if (doc != null) {
        layoutRect.children.addAll(doc.blocks);
        layoutRect.children.addAll(doc.shapes);
        layoutRect.layout();

        // Adjust font size and line spacing after layout
        int dh = fontSize - XFont.defaultFontSize;
        if (fontName.length() > 0 || dh != 0 || lineSpacing != 0) {
          HeadingUtil.adjustStyle(layoutRect, fontName, dh, lineSpacing, 0, 0);
        }

      } else {
        com.beldarex.doc.Block block = new com.beldarex.doc.Block(layoutRect.document);
        block.lineSpacing = lineSpacing;
        block.align = align;
        TextRun run = block.newRun();
        run.text = text;
        run.fontSize = computeFontSize();
        run.fontName = fontName;
        run.bold = bold;
        run.italic = italic;
        run.color = TextFormat.toColor(fontColor, Color.black);
        layoutRect.children.add(block);
      }
    }

    // Lays out once in auto-height mode to measure the content, returns to normal sizing, and
    // stores the measured height in the item for runBlock to size the band.
    if (autoHeight) {
      layoutRect.sizeMode = "autoheight";
      HeadingUtil.finishElements((ContentNode) layoutRect);
      layoutRect.sizeMode = "normal";
      height = layoutRect.height;
    }
  }

  @Override
  public PropertyMap toRect(Document2 doc) {
    if (layoutRect == null) {
      layoutText();
      layoutRect.layout();
    }
    return layoutRect;
  }

  @Override
  public Map toMap() {
    Map map = super.toMap();
    map.put("fontSize", String.valueOf(fontSize));
    map.put("lineSpacing", String.valueOf(lineSpacing));
    map.put("autoHeight", String.valueOf(autoHeight));
    map.put("format", format);
    return map;
  }

  @Override
  protected Object clone() {
    return new TextAreaItem(this.toMap());
  }

  @Override
  public void runBlock(XImgParam param, Block block, List toList) {
    Block b = block.run(param);
    BufferedImage blockImg = b.getImg();

    // Runs this item separately to get its measured height, then adds it to the new band's items.
    TextAreaItem item = (TextAreaItem) run(param);
    b.getItems().add(item);

    // Rounds the text height up to a whole number of band heights: text 250 high over a 100-row
    // band gives 300.
    int blockH = (int) (Math.ceil((double) item.getHeight() / blockImg.getHeight()) * blockImg.getHeight());
    item.setHeight(blockH);
    if (item.layoutRect != null)
      item.layoutRect.height = blockH;

    // The new image repeats the original band vertically as tiles, so a 300-row result shows a
    // 100-row band three times. It replaces the image the band would otherwise cut from the
    // resource.
    BufferedImage img = new BufferedImage(blockImg.getWidth(), blockH, blockImg.getType());
    Graphics2D g = (Graphics2D) img.getGraphics();

    // tile image
    TexturePaint tp = new TexturePaint(blockImg,
      new Rectangle(0, 0, blockImg.getWidth(), blockImg.getHeight()));
    g.setPaint(tp);
    g.fillRect(0, 0, img.getWidth(), img.getHeight());
    g.dispose();

    b.setImg(img);
    toList.add(b);
  }

  public int getLineSpacing() {
    return lineSpacing;
  }

  public void setLineSpacing(int lineSpacing) {
    this.lineSpacing = lineSpacing;
  }

  public String getFormat() {
    return format;
  }

  public void setFormat(String format) {
    this.format = format;
  }

  public boolean isAutoHeight() {
    return autoHeight;
  }

  public void setAutoHeight(boolean autoHeight) {
    this.autoHeight = autoHeight;
  }

  public void setFontSize(int fontSize) {
    this.fontSize = fontSize;
  }

}
