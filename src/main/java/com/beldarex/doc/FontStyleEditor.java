/*
 * Edits the "fontStyle" field of a PropertyPanel through a popup of toggle buttons, one for each
 * style token. onButton builds the popup on first use, sets each toggle from the current field
 * text and shows the popup under the field. The OK button, through FontStyleApplyListener, calls
 * applyStyles, which writes the toggles back as a comma list. applyStyles relies on the toggles
 * and the popup that onButton made.
 */
package com.beldarex.doc;

import com.hg.swing.BaseAction;
import com.hg.swing.Resource;
import com.hg.util.Messages;

import java.awt.GridLayout;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JToggleButton;

class FontStyleEditor extends BaseAction {
	
    private JPopupMenu popupMenu;
    private JToggleButton[] toggles;
    
    FontStyleEditor(PropertyPanel panel)
    {
      outer = panel;
    }
    
    /**
     * The popup is built once and reused. Before each show, the toggles are set from the styles
     * named in the text field.
     */
    protected void onButton()
    {
      if( popupMenu == null )
      {
        // Each row gives an icon name, a message key suffix after "doc.Font", and the style token
        // written to the field.
        String[][] styles = new String[][]{  
            new String[]{ "bold", "Bold", "bold" },
            new String[]{ "italic", "Italic", "italic" },
            new String[]{ "underline", "Underline", "underline" },
            new String[]{ "through", "Throughline", "throughline" },
            new String[]{ "aboveline", "Aboveline", "aboveline" },
            new String[]{ "shadow", "Shadow", "shadow" },
            new String[]{ "outline", "Outline", "outline" },
            new String[]{ "stext", "Blank", "blank" },
            new String[]{ "stress", "Stress", "stress" },
            new String[]{ "circle", "Circle", "circle" },
            new String[]{ "rectc", "Rect", "rect" }
        };
        // Eleven toggles plus the OK button fill the 4 x 3 grid.
        JPanel panel = new JPanel( new GridLayout( 4, 3 ));
        toggles = new JToggleButton[ styles.length ];
        for( int i=0; i<styles.length; i++ )
        {
          toggles[ i ] = new JToggleButton( Resource.getIcon( styles[ i ][ 0 ]));
          toggles[ i ].setToolTipText( Messages.get( "doc.Font" + styles[ i ][ 1 ] ));
          // The token is kept as the button's name; both the reading of the field and applyStyles
          // use it.
          toggles[ i ].setName( styles[ i ][ 2 ]);
          panel.add( toggles[ i ]);
        }
        
        JButton click = new JButton( Resource.getIcon( "ok" ));
        click.setToolTipText( Messages.get( "swing.OK" ));
        click.addActionListener( new FontStyleApplyListener( this ));
        
        panel.add( click );
        popupMenu = new JPopupMenu();
        popupMenu.add( panel );
        
      }
      
      String s = (String) textField.getText();
      for( int i=0; i<toggles.length; i++ )
      {
        // A toggle is on when its token occurs anywhere in the text, so "italic,bold" selects bold
        // and italic; order and commas don't matter.
        toggles[ i ].setSelected( s.indexOf( toggles[ i ].getName() ) >= 0 );
      }
      // The panel's item for "fontStyle" gives the component that the popup is placed against.
      JComponent comp = (JComponent) outer.getItem("fontStyle").component;
      // Shown directly below the "fontStyle" field.
      popupMenu.show( comp, 0, comp.getHeight());
      
    }
    
    /**
     * Joins the selected tokens with commas in table order (bold and shadow give "bold,shadow";
     * none gives ""), hides the popup and commits.
     */
    protected void applyStyles()
    {
      StringBuffer buf = new StringBuffer();
      for( int i=0; i<toggles.length; i++ )
      {
        if( toggles[ i ].isSelected() )
        {
          // Commas go only between tokens, never before the first one.
          if( buf.length() > 0 )
            buf.append( ',' );
          buf.append( toggles[ i ].getName() );
        }
      }
      textField.setText( buf.toString() );
      popupMenu.setVisible( false );
      // Called only after the field already holds the new text.
      notifyChanged();
    }
    final PropertyPanel outer;
  }
