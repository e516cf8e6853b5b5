/*
 * Lays out a Document2 page by page into a Jpd in the background and attaches it to the panel's
 * viewer. runTask creates a DocPrep, stores it in panel.printer and on xdoc.prep, and paints each
 * page into recording graphics. It then adds link shapes, tooltip clips and embedded components.
 * finish sets the href prefix and hands the Jpd to the viewer. Scale is forced to 1 during layout;
 * the finally block restores it and clears prep.
 */
package com.beldarex.doc;

import com.hg.jpd.CommandRecordingGraphics;
import com.hg.jpd.Jpd;
import com.hg.swing.BackgroundTask;
import com.hg.swing.MapArea;
import com.hg.util.Messages;

import java.io.IOException;

import javax.swing.JComponent;

class JpdBuilder extends BackgroundTask
{
 private final Document2 xdoc;
 private Jpd jpd;
 final DocPanel panel;

 JpdBuilder( DocPanel panel, JComponent parent, Document2 xdoc )
 {
  super(parent);
  this.panel = panel;
  this.xdoc = xdoc;
 }

 public void runTask() throws Exception
 {
  // Stored on the panel so that later print calls use this same prep.
  panel.printer = new DocPrep(xdoc);

  PageLayout pg = xdoc.getPageLayout();
  jpd = new Jpd(pg.width, pg.height);
  jpd.setTitle(xdoc.getInfo().getTitle());
  jpd.setAuthor(xdoc.getInfo().getAuthor());
  jpd.setOrganization(xdoc.getInfo().getOrganization());
  jpd.setDescription(xdoc.getInfo().getDescription());
  jpd.setThumb(xdoc.getThumbnail());
  jpd.setAction(xdoc.getInfo().getAction());
  xdoc.prep = panel.printer;
  double save_p = xdoc.scale;
  xdoc.scale = 1;
  try
  {
   jpd.setPrintBack(xdoc.isPrintBack());
   for (int i = 0; i < panel.printer.pageCount(); i++)
   {
    setMessage(Messages.format("doc.LayoutPage", String.valueOf(i + 1)));
    CommandRecordingGraphics g2d = (CommandRecordingGraphics) jpd.addPage();
    panel.printer.paintPage(g2d, i);
    // These lists are read right after paintPage(i), so page i records whatever the printer's
    // lists hold at that moment.
    int j = 0;
    for (; j < panel.printer.hrefs.size(); j++)
    {
     MapArea p = (MapArea) panel.printer.hrefs.get(j);
     g2d.recordNamedShape(p.text, p.shape);
    }
    for (j = 0; j < panel.printer.toolTips.size(); j++)
    {
     MapArea p = (MapArea) panel.printer.toolTips.get(j);
     g2d.recordNamedClip(p.text, p.shape);
    }
    for (j = 0; j < panel.printer.components.size(); j++)
    {
     ComponentRef cref = (ComponentRef) panel.printer.components.get(j);
     JpdExporter.exportPage(g2d, cref);
    }

    g2d.dispose();
   }
   JpdExporter.exportHeadings(jpd, xdoc.outline);
   // Open, save and the run button are enabled or shown only when jpd.hasForm is true, so merging
   // is offered only then.
   panel.viewer.setOpenEnable(jpd.hasForm);
   panel.viewer.setSaveEnable(jpd.hasForm);
   panel.viewer.runButton.setVisible(jpd.hasForm);
  }
  catch (Exception ex)
  {
   // a failed layout still closes and shows the document
  }
  finally
  {
   xdoc.scale = save_p;
   xdoc.prep = null;
  }
  try
  {
   // close runs even after a failed layout, and an IOException from it is ignored.
   jpd.close();
  }
  catch (IOException ex)
  {
  }
 }

 public void finish()
 {
  // Runs after runTask, so jpd is already built and closed when it reaches the viewer.
  panel.viewer.setHrefPrefix(panel.editor.getHrefPrefix());
  jpd.setViewer(panel.viewer);
 }
}
