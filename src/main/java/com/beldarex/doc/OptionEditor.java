/*
 * Button handler of a PropertyPanel that edits the "option" property according to the panel's
 * "type". Choice types get one of two preset texts, "xselect" is edited as a table, and "button"
 * edits the selected field's action instead.
 */
package com.beldarex.doc;

import com.hg.swing.BaseAction;
import com.hg.swing.DialogUtil;
import com.hg.util.Messages;

class OptionEditor extends BaseAction
{

    OptionEditor(PropertyPanel panel)
    {
      outer = panel;
    }

    protected void onButton()
    {
      String type = outer.getProperty( "type" );
      // Matched with indexOf against the comma list, so any of the listed names takes this branch.
      if( "combo,select,list,radio,check,pcheck".indexOf( type ) >= 0 )
      {
        // Offers two presets for "option": plain labels, or "code,label" lines whose codes are
        // what the value chooser stores.
        int res = DialogUtil.select( this, Messages.get( "doc.Example" ),
    	      new String[]{ Messages.get( "doc.TrueFalse" ), Messages.get( "doc.TrueFalseWithCode" )}, 0 );
      
        // Result 1 stores "1," before the true message and "2," before the false one, on two
        // lines; any other result leaves option as it was.
        if( res == 0 )
        { 
        	outer.setProperty( "option", Messages.get( "swing.True" ) + "\n" + Messages.get( "swing.False" ));
        } else if( res == 1 )
        {
        	outer.setProperty( "option", "1," + Messages.get( "swing.True" ) + "\n2," + Messages.get( "swing.False" ));
        }
      } else
      if( type.equals( "xselect" ))
      {
        DataEditDialog dia = new DataEditDialog( outer );
        dia.setLocationRelativeTo(outer);
        // The option text is parsed as a row set, edited, and written back only when confirmed.
        dia.showData( com.hg.util.RowSetUtil.parse( outer.getProperty( "option" )));
        if( dia.accepted ) outer.setProperty( "option", dia.getDataText());
      } else
      if( type.equals( "button" ))
      {
        // Edits the button's action on its model, then refreshes the view and marks the component
        // as changed.
        ComboUtils.editAction( outer.editor, (InputElement) ((FieldShape) outer.selected).model, this );
        ((FieldShape) outer.selected).updateView();
        // The selection must be a FieldShape, with an InputElement model for the edit above, or
        // the casts fail.
        outer.editor.updateShape( (FieldShape)outer.selected, true );
      }
    }

    final PropertyPanel outer;
  }
