/*
 * Forwards clicks on a MergeViewer's edit-result button to its editor's editResult method.
 */
package com.beldarex.doc;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class EditListener implements ActionListener
{
 final DocPanel.MergeViewer viewer;

 EditListener( DocPanel.MergeViewer viewer )
 {
  this.viewer = viewer;
 }

 public void actionPerformed( ActionEvent e )
 {
  viewer.docFrame.editResult();
 }
}
