/*
 * Modal dialog that builds one form row per OptionItem, picks the input widget from the option's
 * type, and sizes itself from the rows' heights. Values are addressed by option key. getValues
 * collects every field's current value, and setValues fills the fields from a map.
 */
package com.beldarex.doc;

import com.hg.jpd.DateField;
import com.hg.swing.ChoiceField;
import com.hg.swing.ColorPickerItem;
import com.hg.swing.FileOpenAction;
import com.hg.swing.FormItem;
import com.hg.swing.StatusLabel;
import com.hg.swing.TextEditorPane;
import com.hg.util.Messages;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;

/**
 * Dialog zur Eingabe von Optionen.
 */
public class RunDialog extends DataDialog implements XSelectable
{
  /**
   * OptionItem entries; their order sets the row order and their keys address the values.
   */
  public ArrayList fields;

  private JPanel panel;
  
  public JPanel getPanel() { return panel; }
  private Editor parent;
  
  public RunDialog( ArrayList fields, Editor nparent )
  {
    super( nparent );
    setTitle( Messages.get( "doc.Run" ));
    this.fields = fields;
    this.parent = nparent;
    // fields and parent must be assigned first, since buildFields reads both.
    buildFields();
    setModal( true );
  }

  public void buildFields()
  {
    int prefh = 0;
    OptionItem op;
    for( int i=0; i<fields.size(); i++ )
    {
      op = (OptionItem) fields.get( i );
      JComponent c; 
      if( op.type.equals( "textarea" ))
      {
        c = new TextEditorPane();
      } else
      if( op.type.equals( "list" ) || op.type.equals( "radio" )
          || op.type.equals( "combo" ) || op.type.equals( "select" )
          || op.type.equals( "check" ))
      {
        // Each choice type gets its own ChoiceField mode: combo keeps 1, radio 2, check 3, select
        // and list 4.
        int mod = 1;
        if( op.type.equals( "check" )) mod = 3;
        else 
        if( op.type.equals( "radio" )) mod = 2;
        else
        if( op.type.equals( "select" ) || op.type.equals( "list" )) mod = 4;
        c = new ChoiceField( mod, op.options );
      } else
      if( op.type.equals( "password" ))
      {
        c = new JPasswordField();
      } else
      if( op.type.equals( "hidden" ))
      {
        // Hidden options still get a form item, so they keep a value under their key, but the
        // component is invisible and adds nothing to the dialog height.
        c = new StatusLabel();
        c.setVisible( false );
      } else
      if( op.type.equals( "file" ))
      {
        c = new FileOpenAction( 0 );
      } else
      if( op.type.equals( "image" ))
      {
        c = new ImageField(parent);
      } else
      if( op.type.equals( "color" ))
      {
        c = new ColorPickerItem( Color.BLACK );
      } else
      if( op.type.equals( "font" ))
      {
        c = new FontNameBox();
        ((FontNameBox)c).setDocument( this.parent.getRootView().getDocument() );
      } else
      if( op.type.equals( "date" ))
      {
        c = new DateField();
      } else
      if( op.type.equals( "data" ))
      {
        c = new DataSelectField(this);
      } else
      if( op.type.equals( "xdata" ))
      {
        c = new XDataField( parent );
      } else
      if( op.type.equals( "shape" ))
      {
        c= new ShapeField( parent );
      } else
      if( op.type.equals( "xdoc" ))
      {
        c = new XDocField(parent);
      } else
      if( op.type.equals( "xselect" ))
      {
        c = new XSelectField( this, op.options, op.key );
      }
      else
      {
        // Unknown types fall back to a plain StatusLabel.
        c = new StatusLabel();
      }
      FormItem span = new FormItem( op.key, op.getDisplayName(), c, op.hint );
      
      if( op.type.equals( "textarea") || op.type.equals("xdoc"))
      {
        // Text areas and xdoc fields get a fixed 80-pixel field in a 100-high item. Other visible
        // fields add their own preferred height and get a preferred width of 0.
        c.setPreferredSize( new Dimension( 0, 80 ));
        prefh += 80;
        span.height = 100;
      } else
      if( !op.type.equals( "hidden" ))
      {
        prefh += c.getPreferredSize().height;
        c.setPreferredSize( new Dimension( 0, c.getPreferredSize().height ));
      }
      span.setValue( op.value );
      items.add( span );
    }
    panel = createItemPanel();
    getContentPane().add( new JScrollPane( panel ), BorderLayout.CENTER );
    getContentPane().add( createButtonPanel(), BorderLayout.SOUTH );
    
    // Hoehe aus den Feldern, hoechstens 500
    prefh += 100;
    // E.g. a textarea plus four 25-pixel fields gives 80 + 100 + 100 = 280; any total over 500 is
    // cut to 500.
    if( prefh > 500 ) prefh = 500;
    setSize( 400, prefh );
    initDialog();
  }
  
  public HashMap getValues()
  {
    HashMap map = new HashMap();
    OptionItem op;
    Object val;
    for( int i=0; i<fields.size(); i++ )
    {
      op = (OptionItem) fields.get( i );
      val = getItemValue( op.key );
      // Options sharing a key yield a single entry.
      map.put( op.key, val );
    }
    return map;
  }
  
  public void setValues( HashMap map )
  {
    OptionItem op;
    for( int i=0; i<fields.size(); i++ )
    {
      op = (OptionItem) fields.get( i );
      // Keys missing from the map fall back to the field's current value, so a partial map leaves
      // the other fields unchanged.
      setItemValue( op.key, com.hg.util.StringUtil.getString( map, op.key, getItemValue( op.key )));
    }
  }
  
}
