/*
 * Lets the user pick a source file for the selected element in the property panel and commits the
 * choice.
 */
package com.beldarex.doc;

import com.hg.doc.HeadingUtil;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class SourceChooseListener implements ActionListener
{
  final PropertyPanel.SourceEditor owner;

  SourceChooseListener(final PropertyPanel.SourceEditor source)
  {
    owner = source;
  }

  /**
   * Opens a file chooser at the current value. Cancel (null) leaves the value unchanged; otherwise
   * the value is set and committed.
   */
  public void actionPerformed(ActionEvent e)
  {
    // The chooser offers every extension HeadingUtil knows and starts at the editor's current
    // value.
    String sel = ComboUtils.chooseFile( owner.outer.editor, 
        HeadingUtil.getAllExtensions(), owner.getValue() );
    if (sel != null)
    {
      owner.setValue(sel);
      owner.commit();
    }
  }
}
