package com.beldarex.doc;

import com.hg.doc.HeadingUtil;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class PropertyPanel$1 implements ActionListener
{
  final PropertyPanel.SourceEditor owner;

  PropertyPanel$1(final PropertyPanel.SourceEditor this$1)
  {
    owner = this$1;
  }

  /**
   * Opens a file chooser at the current value. Cancel (null) leaves the value unchanged; otherwise
   * the value is set and committed.
   */
  public void actionPerformed(ActionEvent e)
  {
    String sel = ComboUtils.chooseFile( owner.outer.editor, 
        HeadingUtil.getAllExtensions(), owner.getValue() );
    if (sel != null)
    {
      owner.setValue(sel);
      owner.commit();
    }
  }
}
