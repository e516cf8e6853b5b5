/*
 * A property panel button that fills the "item" property with one of three presets picked from a
 * list: localised true and false labels, check boxes, or radio marks.
 */
package com.beldarex.doc;

import com.hg.swing.BaseAction;
import com.hg.swing.DialogUtil;
import com.hg.util.Messages;

class ItemEditor extends BaseAction
{

    ItemEditor(PropertyPanel panel)
    {
      outer = panel;
    }

    /**
     * Presets for "item" as "key=label" lines. The check and radio presets map "1" to a checked
     * box or filled circle and the empty key to an empty one.
     */
    protected void onButton()
    {
      int res = DialogUtil.select( outer.editor, Messages.get( "doc.Example" ),
  	      new String[]{ Messages.get( "doc.TrueFalse" ), Messages.get( "doc.a.Check" ), Messages.get( "doc.a.Radio" )}, 0 );
    
      // Any other result, such as a cancelled pick, leaves "item" as it was.
      if( res == 0 )
      { 
      	// Produces two entries, "1" and "2", each labelled with the localised word.
      	outer.setProperty( "item", "1=" + Messages.get( "swing.True" ) + "\n2=" + Messages.get( "swing.False" ));
      } else if( res == 1 )
      {
      	outer.setProperty( "item", "1=\u2611\n=\u2610" );
      } else if( res == 2 )
      {
        outer.setProperty( "item", "1=\u25cf\n=\u25cb" );
      }
    }

    final PropertyPanel outer;
  }
