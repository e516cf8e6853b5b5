/*
 * A JPanel that, on each resize, makes its PropertyPanel's current panel follow its width.
 */
package com.beldarex.doc;

import java.awt.Dimension;

import javax.swing.JPanel;

class PanelHolder extends JPanel {
        
        /**
         * On every resize the current panel's preferred width is reset to 0, so it follows this
         * panel's width; only its height is kept. A null panel is skipped.
         */
        public void setBounds( int x, int y, int w, int h )
        {
          super.setBounds( x, y, w, h );
          if( outer.panels[ outer.currentIndex ] != null )
          {
            outer.panels[ outer.currentIndex ].setPreferredSize(
              new Dimension( 0, outer.panels[ outer.currentIndex ].getPreferredSize().height ));
          }
        }
        
        PanelHolder(PropertyPanel panel)
        {
          outer = panel;
        }
        /**
         * Its panels array and currentIndex choose which panel setBounds adjusts.
         */
        final PropertyPanel outer;
      }
