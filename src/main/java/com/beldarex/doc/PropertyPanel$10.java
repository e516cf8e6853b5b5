package com.beldarex.doc;

import com.hg.swing.BaseAction;

class PropertyPanel$10 extends BaseAction {
    
    PropertyPanel$10(PropertyPanel this$0)
    {
      outer = this$0;
    }
    /**
     * Delegates editing to the editor's data manager.
     */
    protected void onButton()
    {
      outer.editor.dataManager.edit();
    }
    final PropertyPanel outer;
  }
