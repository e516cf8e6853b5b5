/*
 * A property panel button that fills the "value" property with a dialog chosen by the element's
 * "type" property: image chooser, statistic picker, colour chooser, label dialog, or a pick from
 * the "option" lines. Date and time types write their token with no dialog. Each dialog branch
 * writes through the panel only when the user accepts, so cancelling leaves the value as it was,
 * and an unknown type does nothing.
 */
package com.beldarex.doc;

import com.hg.swing.BaseAction;
import com.hg.swing.DialogUtil;
import com.hg.util.Messages;
import com.hg.util.TextFormat;

import java.awt.Color;

import javax.swing.JColorChooser;

class InputValueEditor extends BaseAction
{

    InputValueEditor(PropertyPanel panel)
    {
      // The panel whose properties are read and written; every branch goes through it.
      outer = panel;
    }

    /**
     * Fills "value" according to the element's "type" property.
     */
    protected void onButton()
    {
      String type = outer.getProperty( "type" );
      if( type.equals( "image" ) || type.equals( "sign" ))
      {
        // image and sign share the chooser, and a null result leaves the value unchanged.
        String val = outer.editor.getImageChooser().chooseImage();
        if( val != null )
          outer.setProperty( "value", val );
      } else
      if( type.equals( "stat" ))
      {
        // The five statistic names are shown as given, and the chosen one is stored as the value.
        ChoiceDialog sbd = new ChoiceDialog(
            new String[]{ "sum", "avg", "count", "max", "min" },
            Messages.get( "doc.StatType" ));
        sbd.setSize( 200, 200 );
        sbd.setLocationRelativeTo(this);
        sbd.setVisible( true );
        // Only an accepted dialog writes its selection.
        if( sbd.accepted ) 
          outer.setProperty( "value", sbd.getSelected() );
      } else
      if( type.equals( "date" ))
      {
        // Date, time and datetime write placeholder tokens, not the current value.
        outer.setProperty( "value", "%date%" );
      } else
      if( type.equals( "time" ))
      {
        outer.setProperty( "value", "%time%" );
      } else
      if( type.equals( "datetime" ))
      {
        outer.setProperty( "value", "%datetime%" );
      } else
      if( type.equals( "color" ))
      {
        // Starts from the current colour, or black if it cannot be parsed. Cancel returns null and
        // changes nothing.
        Color col = JColorChooser.showDialog( outer.editor, 
            Messages.format( "doc.Select", Messages.get( "doc.Color" )), 
            TextFormat.toColor( 
                outer.getProperty( "value"), Color.BLACK ));
        if( col != null )
          outer.setProperty( "value", TextFormat.format( col ));
      } else
      if( type.equals( "xlabel" ))
      {
        XLabelDialog dia = new XLabelDialog( outer.editor );
        // The dialog starts from the current value, so an accepted edit replaces it.
        dia.setText( outer.getProperty("value"));
        dia.showDialog();
        if( dia.accepted )
        {
          outer.setProperty( "value", dia.getText() );
        }
      } else
      if( "combo,select,list,radio,check,pcheck".indexOf( type ) >= 0 )
      {
        String opt = outer.getProperty( "option" );
        // An empty option list is replaced by the default text and stored, so the chooser always
        // has entries.
        if( opt.length() == 0 )
        {
          opt = Messages.get( "doc.a.Option" );
          outer.setProperty( "option", opt );
        }
        // Option lines may be "code,label". Only the part before the first comma is offered and
        // stored, so "1,Yes" yields "1".
        String[] opsp = opt.split( "\n" );
        for( int i=0; i<opsp.length; i++ )
          if( opsp[i].indexOf( "," ) >= 0 )
            opsp[i] = opsp[i].substring( 0, opsp[i].indexOf( "," ));

        // Single-choice types store one entry. The others store all chosen entries joined with
        // commas, for example "1,3".
        if( "combo,select,radio".indexOf( type ) >= 0 )
        {
          int res = DialogUtil.select( outer.editor, Messages.get( "swing.Select" ),
            opsp, 0 );
          // A negative result means nothing was picked, and the value stays.
          if( res >= 0 ) outer.setProperty( "value", opsp[ res ]);
        } else
        {
          int[] res = DialogUtil.selectMultiple( outer.editor, Messages.get( "swing.Select" ),
              opsp );
          // A null result leaves the value unchanged; an empty selection stores an empty string.
          if( res != null )
          {
            StringBuffer val = new StringBuffer();
            for( int i=0; i<res.length; i++ )
            {
              if( i > 0 )
                val.append( "," );
              val.append( opsp[ res[i]]);
            }
            outer.setProperty( "value", val.toString() );
          }
        } 

      }
    }

    /**
     * Set once in the constructor and used by every branch.
     */
    final PropertyPanel outer;
  }
