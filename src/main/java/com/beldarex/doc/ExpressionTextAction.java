/*
 * Opens an ExpressionEditor on the current value and stores the edited text, keeping the old value
 * when the editor returns null.
 */
package com.beldarex.doc;

import com.hg.swing.BaseAction;

/**
 * 表达式编辑的动作。
 *
 */
public class ExpressionTextAction extends BaseAction
{
    protected void onButton()
    {
      ExpressionEditor panel = new ExpressionEditor(this);
      String value = panel.edit(getValue());
      if(value != null)
      {
        setValue(value);
      }
    }
}
