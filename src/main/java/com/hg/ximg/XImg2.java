/*
 * Pairs metadata and a base image with an ordered list of bands, and renders those bands into one
 * document.
 */
package com.hg.ximg;

import com.beldarex.doc.Document2;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

public class XImg2
{
  private Meta meta;
  private BufferedImage img;
  private List blocks;

  public XImg2(Meta meta, BufferedImage img) {
    this.meta = meta;
    this.img = img;
    this.blocks = new ArrayList();
  }

  public Block addBlock() {
    throw new Error("Unresolved compilation problem: \n\tThe constructor Block(XImg2) is undefined\n");
  }

  public int getWidth() {
    return img.getWidth();
  }

  /**
   * Creates a document that displays the blocks
   */
  public Document2 toXDoc() {
    Document2 doc = new Document2();
    // Page numbering is turned off and the body sizes to its content. Each band becomes its own
    // document block holding the band's shape, so bands stack in list order.
    doc.getPageLayout().setPageNumber(0);
    doc.body.sizeMode = "autosize";
    for (int i = 0; i < blocks.size(); i++) {
      Block xb = (Block) blocks.get(i);
      com.beldarex.doc.Block block = new com.beldarex.doc.Block(doc);
      doc.blocks.add(block);
      block.children.add(xb.toRect(doc));
    }
    return doc;
  }

  public Meta getMeta() {
    return meta;
  }

  public void setMeta(Meta meta) {
    this.meta = meta;
  }

  public BufferedImage getImg() {
    return this.img;
  }

  public void setImg(BufferedImage img) {
    this.img = img;
  }

  public List getBlocks() {
    return this.blocks;
  }

  public void setBlocks(List blocks) {
    this.blocks = blocks;
  }

}
