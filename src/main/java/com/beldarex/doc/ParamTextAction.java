/*
 * Asks the editor to select a parameter and stores the returned value. A null result leaves the
 * current value unchanged.
 */
package com.beldarex.doc;

import com.hg.swing.BaseAction;

/**
 * 填充参数的动作。
 *
 */
public class ParamTextAction extends BaseAction
{
  private Editor doc;
  
  public ParamTextAction(Editor doc)
  {
    this.doc = doc;
  }
  
  protected void onButton()
  {
    String value = doc.selectParam(this);
    if(value != null)
      setValue(value);
  }
}
