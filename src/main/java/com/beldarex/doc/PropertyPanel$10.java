package com.beldarex.doc;

import com.hg.swing.EditButtonField;

class PropertyPanel$10 extends EditButtonField {
    
    PropertyPanel$10(PropertyPanel this$0)
    {
      outer = this$0;
    }
    /**
     * Delegates editing to the editor's data manager.
     */
    protected void edit()
    {
      outer.editor.dataManager.edit();
    }
    final PropertyPanel outer;
  }
