/*
 * Forwards the OK button's click in the font style popup to its FontStyleEditor, which writes the
 * chosen styles and closes the popup.
 */
package com.beldarex.doc;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class FontStyleApplyListener
  implements ActionListener{
  
  FontStyleApplyListener( FontStyleEditor cb )
  {
    owner = cb;
  }
  /**
   * The popup's OK button applies the chosen styles.
   */
  public void actionPerformed(ActionEvent e)
  {
    owner.applyStyles();
  }
  final FontStyleEditor owner;
}
