/*
 * Opens the selected element's source for editing, either its embedded document or the linked
 * file.
 */
package com.beldarex.doc;

import com.hg.util.Messages;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class SourceOpenListener
 implements ActionListener{
  SourceOpenListener(PropertyPanel.SourceEditor e) {
    owner = e;
  }

  public void actionPerformed(ActionEvent e)
  {
    // An empty toolTip means an embedded document, created and titled on first edit. Otherwise
    // toolTip holds the source, opened with the "format" property.
    EditAction comp = (EditAction) ((Shape2) owner.outer.selected).model;
    // An empty path means the source is embedded in the element itself.
    if (comp.path.length() == 0)
    {
      // The document is created on first open and kept, so later opens edit the same one.
      if (comp.document == null)
        comp.document = new Document2();
      // The caption is rebuilt on every open from the localized label and the element's name.
      comp.document.caption = "[" +Messages.get( "doc.CompCDoc" ) + "]:" + comp.name;
      owner.outer.editor.openDocument(comp.document, comp);
    } else
    {
      // In plugin mode the source opens in a new window instead of this editor.
      if (!owner.outer.editor.isEmbedded())
        owner.outer.editor.open(comp.path, owner.outer.getProperty("format"));
      else
        ComboUtils.openInNewWindow(
          comp.path, owner.outer.getProperty("format"));
    }
  }

  final PropertyPanel.SourceEditor owner;
}
