/*
 * Turns a linked source into an embedded one: the file at the element's path is loaded into its
 * document, then the link fields and the panel's "src" property are cleared.
 */
package com.beldarex.doc;

import com.hg.doc.HeadingUtil;
import com.hg.swing.DialogUtil;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class SourceEmbedListener implements ActionListener
{
  
  SourceEmbedListener(PropertyPanel.SourceEditor e)
  {
    owner = e;  
  }

  /**
   * Embeds the linked source: loads it into comp.document and clears the link, cached text and
   * "src". On failure the error is shown and these fields stay as they were.
   */
  public void actionPerformed(ActionEvent e)
  {
    // The selection must be a Shape2 whose model is an EditAction, or the cast throws.
    EditAction comp = (EditAction) ((Shape2) owner.outer.selected).model;
    if (comp.path.length() > 0)
      try
      {
        // The file is read with the panel's "format" property, and the link is cleared only after
        // this succeeds.
        comp.document = HeadingUtil.openDocument(
            comp.path, owner.outer.getProperty("format"));
        comp.path = "";
        comp.paramText = "";
        owner.outer.setProperty("src", "");
      }
      catch (Exception exc)
      {
        DialogUtil.showError( null, exc);
      }
    
    // Runs in every case, including when there is no link or loading failed.
    owner.commit();
  }

  final PropertyPanel.SourceEditor owner;

}
