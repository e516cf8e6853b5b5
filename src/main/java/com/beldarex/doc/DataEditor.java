/*
 * A property-panel button action that passes editing to the data manager of the panel's editor.
 */
package com.beldarex.doc;

import com.hg.swing.BaseAction;

class DataEditor extends BaseAction {
    
    DataEditor(PropertyPanel panel)
    {
      outer = panel;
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
