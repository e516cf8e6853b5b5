/*
 * Repeats its band once per row of the row set named by the item, running the band with parameters
 * extended by that row's fields; a missing or empty row set emits no band.
 */
package com.hg.ximg;

import com.hg.data.RowSet;

import java.util.List;
import java.util.Map;

public class ListItem extends Item implements BlockItem
{
  public ListItem(Map map) {
    super(map);
  }

  @Override
  public boolean isBlock() {
    return true;
  }

  @Override
  public void runBlock(XImgParam param, Block block, List toList) {
    RowSet rowSet = param.getRowSetValue(getName());
    if (rowSet != null && rowSet.size() > 0) {
      for (int i = 0; i < rowSet.size(); i++) {
        Map rowMap = rowSet.get(i).toMap();
        toList.add(block.run(param.extend(rowMap)));
      }
    }
  }
}
