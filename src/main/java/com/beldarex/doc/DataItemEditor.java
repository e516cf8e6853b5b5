/*
 * A property-panel button action that fills the "dataItem" property from the panel's field names.
 * It uses a FieldSelectDialog placed at that property's component, and a non-null selection
 * becomes the new value.
 */
package com.beldarex.doc;

import com.hg.data.Field;
import com.hg.swing.BaseAction;

import java.util.List;

class DataItemEditor extends BaseAction
{

  DataItemEditor(final PropertyPanel panel)
  {
    outer = panel;
  }

  /**
   * Offers the names of the available fields, with the comma-separated "dataItem" value
   * preselected. Nothing happens when no fields exist, and a null selection keeps the value.
   */
  protected void onButton()
  {
    List fields = outer.getFields();
    String rFields[];
    if (fields != null)
    {
      rFields = new String[fields.size()];
      for (int i = 0; i < rFields.length; i++)
        rFields[i] = ((Field) fields.get(i)).name;
      // The current value split on commas marks the preselected names; for example "a,b" gives
      // {"a","b"}.
      FieldSelectDialog dia = new FieldSelectDialog( outer.editor, rFields, outer.getProperty( "dataItem" ).split(","));
      dia.setLocationRelativeTo(outer.getItem("dataItem").component);
      dia.setVisible(true);
      String itm = dia.getSelection();
      if (itm != null)
      {
        setValue(itm);
      }
    }
    
  }

  final PropertyPanel outer;
}
