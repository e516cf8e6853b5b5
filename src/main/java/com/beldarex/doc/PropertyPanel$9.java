package com.beldarex.doc;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class PropertyPanel$9
  implements ActionListener{
  
  PropertyPanel$9( PropertyPanel$8 cb )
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
  final PropertyPanel$8 owner;
}
