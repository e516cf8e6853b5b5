/*
 * ActionListener for the items of a PropertyPanel.MenuEditor: a click first sets the editor's
 * value from the item's label and only then commits it.
 */
package com.beldarex.doc;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenuItem;

class MenuItemListener  implements ActionListener
{
  
  MenuItemListener( PropertyPanel.MenuEditor menu )
  {
    owner = menu;
  }

  /**
   * The menu shows labels; the label clicked is mapped back to its stored value before committing.
   */
  public void actionPerformed(ActionEvent e)
  {
    owner.setSelectedValue( owner.valueForLabel( ((JMenuItem) e.getSource()).getText()));
    owner.commit();
  }
  final PropertyPanel.MenuEditor owner;
  
}
