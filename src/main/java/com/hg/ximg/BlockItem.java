/*
 * Contract for an item that can expand the band holding it into output bands.
 */
package com.hg.ximg;

import java.util.List;

public interface BlockItem
{
  public boolean isBlock();

  public void runBlock(XImgParam param, Block block, List toList);

}
