/*
 * Edits a hyperlink action in a dialog and writes the result back on OK. The action is stored as
 * up to three newline-separated lines: href, target and method.
 */
package com.beldarex.doc;

import com.hg.swing.BaseAction;
import com.hg.swing.FormPanel;
import com.hg.swing.Resource;
import com.hg.util.Messages;

import java.awt.Dimension;

import javax.swing.JOptionPane;

/**
 * 超链动作属性修改器。
 *
 */
public class HrefActionDialog extends BaseAction
{
  public HrefActionDialog(Editor doc)
  {
    iconButton.setIcon(Resource.getIcon("href"));
  }
  
  protected void onButton()
  {
    String href = getValue();
    FormPanel panel = new ActionPanel();
    panel.setPreferredSize(new Dimension(360, panel.getPreferredSize().height));
    panel.setField("href", href);
    String[] ss = href.split("\n");
    panel.setField("href", ss[0]);
    if(ss.length > 1)
      panel.setField("target", ss[1]);
    // A value without a third line gets "post" as its method.
    if(ss.length > 2)
      panel.setField("method", ss[2]);
    else
      panel.setField("method", "post");
    int rst = JOptionPane.showConfirmDialog(this, new Object[]{panel},
      Messages.get("doc.Action"), JOptionPane.OK_CANCEL_OPTION);
    if(rst == JOptionPane.OK_OPTION)
    {
      StringBuffer action = new StringBuffer();
      action.append(panel.getField("href"));
      // Values starting with "act:" or "js:" keep only the href. Others become, for example,
      // "page.html\n_blank\npost", and trim drops trailing blank lines.
      if(!action.toString().startsWith("act:") && !action.toString().startsWith("js:"))
      {
        action.append("\n").append(panel.getField("target"));
        action.append("\n").append(panel.getField("method"));
      }
      setValue(action.toString().trim());
      notifyChanged();
    }
  }

}
