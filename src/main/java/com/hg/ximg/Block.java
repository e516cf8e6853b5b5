/*
 * A horizontal band of the template image, from row begin up to row end, with the items that sit
 * on it. run(param, toList) lets a BlockItem expand the band into any number of output bands;
 * otherwise it adds one copy whose items are each run against the parameters. toRect draws the
 * band image with its items on top.
 */
package com.hg.ximg;

import com.beldarex.doc.ImageBox;
import com.beldarex.doc.Document2;
import com.beldarex.doc.PropertyMap;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

public class Block implements Comparable
{
  private XImgRes resource;
  private BlockItem blockItem;
  private int begin;
  private int end;
  private List items;
  private BufferedImage img;

  public Block(XImgRes resource) {
    this.resource = resource;
    this.begin = 0;
    this.end = 0;
    this.items = new ArrayList();
  }

  /**
   * Unless setImg supplied one, the image is cut fresh from the resource on each call, at full
   * width over rows begin to end; end must exceed begin or getSubimage throws.
   */
  public BufferedImage getImg() {
    if (img == null) {
      return resource.getImg().getSubimage(0, begin, resource.getImg().getWidth(), end - begin);
    }
    return img;
  }

  public void setImg(BufferedImage img) {
    this.img = img;
  }

  public int compareTo(Object obj) {
    if (obj instanceof Block) {
      // reverse order
      return ((Block) obj).begin - begin;
    }
    return 0;
  }

  public int getBegin() {
    return begin;
  }

  public void setBegin(int begin) {
    this.begin = begin;
  }

  public int getEnd() {
    return end;
  }

  public void setEnd(int end) {
    this.end = end;
  }

  public List getItems() {
    return items;
  }

  public void setItems(List items) {
    this.items = items;
  }

  public BlockItem getBlockItem() {
    return this.blockItem;
  }

  public void setBlockItem(BlockItem blockItem) {
    this.blockItem = blockItem;
  }

  public void run(XImgParam param, List toList) {
    if (blockItem != null) {
      blockItem.runBlock(param, this, toList);
    } else {
      toList.add(run(param));
    }
  }

  public Block run(XImgParam param) {
    Block block = new Block(resource);
    block.begin = this.begin;
    block.end = this.end;
    for (int i = 0; i < items.size(); i++) {
      block.items.add(((Item) items.get(i)).run(param));
    }
    return block;
  }

  public PropertyMap toRect(Document2 doc) {
    ImageBox shape = new ImageBox(doc);
    shape.image = getImg();
    shape.width = shape.image.getWidth();
    shape.height = shape.image.getHeight();

    for (int i = 0; i < items.size(); i++) {
      PropertyMap e = ((Item) items.get(i)).toRect(doc);
      // Items use whole-template coordinates, and subtracting begin makes them band-relative, so y
      // 350 in a band starting at 300 becomes 50.
      e.top -= begin;
      shape.children.add(e);
    }
    return shape;
  }
}
