/*
 * Loads a template from a parsed map: an optional image fetched from a URL under "img",
 * descriptive metadata under "meta", and item maps under "items", each turned into a typed item by
 * its "type" key. toMap and toString write the metadata and items back out as a map and as JSON.
 */
package com.hg.ximg;

import com.hg.util.UrlResource;
import com.hg.util.HgLogger;
import com.hg.util.JsonUtil;
import com.hg.util.StringUtil;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

public class XImg
{
  private Meta meta;
  private BufferedImage img;
  private List items;

  public XImg(BufferedImage img, Map map) {
    this.img = img;
    load(map);
  }

  private void load(Map map) {
    // An exception while fetching is logged and leaves the image passed to the constructor
    // unchanged.
    if (map.containsKey("img")) {
      try {
        img = ImageIO.read(new UrlResource((String) map.get("img")).getInputStream());
      } catch (Exception err) {
        HgLogger.error(err);
      }
    }

    meta = new Meta(map.containsKey("meta") ? (Map) map.get("meta") : new HashMap());
    items = new ArrayList();
    List list = (List) map.get("items");
    if (list != null) {
      for (int i = 0; i < list.size(); i++) {
        Map imap = (Map) list.get(i);
        Item item = null;
        String type = StringUtil.getString(imap, "type");
        // Unknown or missing types produce no item and are skipped; list and textarea maps become
        // ListItem and TextAreaItem, the two kinds that can act as block items.
        if (type.equals("text")) {
          item = new TextItem(imap);
        } else if (type.equals("image")) {
          item = new ImageItem(imap);
        } else if (type.equals("list")) {
          item = new ListItem(imap);
        } else if (type.equals("barcode")) {
          item = new BarcodeItem(imap);
        } else if (type.equals("textarea")) {
          item = new TextAreaItem(imap);
        }
        if (item != null) {
          item.setMap(imap);
          items.add(item);
        }
      }
    }
  }

  public Meta getMeta() {
    return meta;
  }

  public void setMeta(Meta meta) {
    this.meta = meta;
  }

  public BufferedImage getImg() {
    return img;
  }

  public void setImg(BufferedImage img) {
    this.img = img;
  }

  public List getItems() {
    return this.items;
  }

  public void setItems(List items) {
    this.items = items;
  }

  /**
   * The image is not written back, so the map holds only meta and items.
   */
  public Map toMap() {
    Map map = new HashMap();
    map.put("meta", meta.toMap());

    List list = new ArrayList();
    for (int i = 0; i < items.size(); i++) {
      list.add(((Item) items.get(i)).toMap());
    }
    map.put("items", list);
    return map;
  }

  public String toString() {
    return JsonUtil.toJson(this.toMap());
  }
}
