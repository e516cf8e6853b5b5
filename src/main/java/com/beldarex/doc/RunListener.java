/*
 * Starts a data merge on the panel behind a MergeViewer each time its run button is pressed.
 */
package com.beldarex.doc;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class RunListener implements ActionListener
{
 final DocPanel.MergeViewer viewer;

 RunListener( DocPanel.MergeViewer viewer )
 {
  this.viewer = viewer;
 }

 public void actionPerformed( ActionEvent e )
 {
  viewer.panel.mergeData();
 }
}
