/*
 * Hosts the viewer that shows a laid-out document and lets the user run a data merge on it.
 * setDocument creates the viewer on first use. It then either starts a background JpdBuilder for
 * the given document or, for null, installs an empty document with its own printer. mergeData
 * collects the viewer's XML data and hands it to a DocPreviewer task, which stores the run's
 * output in result. print delegates to the DocPrep in printer, so a document must have been set
 * first.
 */
package com.beldarex.doc;

import com.hg.jpd.Item;
import com.hg.jpd.Jpd;
import com.hg.jpd.JpdViewer;
import com.hg.swing.DialogUtil;
import com.hg.swing.Resource;
import com.hg.util.Messages;
import com.hg.util.SysMgr;
import com.hg.xdoc.XDoc;

import java.awt.BorderLayout;
import java.awt.Graphics;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.util.HashMap;

import javax.swing.JButton;
import javax.swing.JComponent;

public class DocPanel extends JComponent implements Printable
{
 Document2 xdoc;
 /** The result of the last run (mergeData), which the edit-result button opens. */
 Document2 result;
 DocPrep printer;
 MergeViewer viewer;
 Editor editor;

 public DocPanel( Editor editor )
 {
  this.editor = editor;
  setLayout(new BorderLayout());
 }

 public void setPageSettings( PageLayout oldestVersion )
 {
 }

 public void setZoom( double z )
 {
 }

 public void setDocument( Document2 xdoc )
 {
  // The viewer is created only on the first call and reused afterwards, so repeated setDocument
  // calls do not stack viewers in the layout.
  if (viewer == null)
  {
   viewer = new MergeViewer(this, editor);
   add(viewer, BorderLayout.CENTER);

  }
  this.xdoc = xdoc;
  // A non-null document is laid out off the event thread by JpdBuilder, which also replaces
  // printer. Null falls back to a fresh Document2, so after any call getDocument returns a
  // document.
  if (this.xdoc != null)
  {
      (new JpdBuilder(this, this, xdoc)).execute();
  }
  else
  {
   this.xdoc = new Document2();
   printer = new DocPrep(this.xdoc);
   // The empty page takes its size from the new document's page layout and is attached directly to
   // the viewer, with no background task.
   Jpd jpd = new Jpd(this.xdoc.getPageLayout().width, this.xdoc.getPageLayout().height);

   jpd.setViewer(viewer);
  }
 }

 public Document2 getDocument()
 {
  return xdoc;
 }

 public void setSelection( Block block )
 {
 }

 public int print( Graphics graph, PageFormat pageSched, int pageIndex ) throws PrinterException
 {
  // Each printed page sets the document's scale to 0.75 first; JpdBuilder separately saves and
  // restores scale around its own layout at 1.
  xdoc.scale = 0.75;
  return printer.print(graph, pageSched, pageIndex);
 }

 public void mergeData()
 {
  try
  {
   // The viewer's XML goes in under "_xdata" and "_runinput" is set to "true"; DocPreviewer passes
   // this map on to DocRunner.runDocument. Errors while gathering the data are shown in a dialog,
   // not thrown.
   String xmlData = viewer.getXmlData();
   HashMap params = new HashMap();
   params.put("_xdata", xmlData);
   params.put("_runinput", "true");

      (new DocPreviewer(this, this, params)).execute();
  }
  catch (Exception ex)
  {
   DialogUtil.showError(this, ex);
  }
 }

 public void clearDocument()
 {
  // Goes through the null branch of setDocument, which leaves an empty document rather than none.
  setDocument((Document2) null);
 }

 // ________________________________________________________ INNERS
 static class MergeViewer extends JpdViewer implements XSelectable
 {
  final DocPanel panel;
  Editor docFrame;
  public JButton runButton;

  public MergeViewer( DocPanel panel, Editor docFrame )
  {
   this.panel = panel;
   // Item.xdocRender is static, so building any viewer sets the renderer for every item, not just
   // this viewer's.
   Item.xdocRender = new XdocRenderer();
   this.docFrame = docFrame;
   setXDocServer(SysMgr.getProperty("jpd.server"));
   setMergeEnable(false);
   // Buttons are inserted from toolbar index 2 on: the run button always, and save-as and
   // edit-result only when the editor is not view-only.
   int buttonIdx = 2;
   runButton = new JButton(Resource.getIcon("txt&run"));
   runButton.setToolTipText(Messages.get("doc.MergeData"));
   runButton.addActionListener(new RunListener(this));
   currentView().getToolBar().add(runButton, buttonIdx++);
   if (!this.docFrame.isViewOnly())
   {
    JButton sauButton = new JButton(docFrame.getActionMap().get("saveas"));
    // Clearing the text leaves the save-as button without a text label.
    sauButton.setText(null);
    currentView().getToolBar().add(sauButton, buttonIdx++);

    JButton button3 = new JButton(Resource.getIcon("edit"));
    button3.addActionListener(new EditListener(this));
    button3.setToolTipText(Messages.get("doc.EditResult"));
    currentView().getToolBar().add(button3, buttonIdx++);
   }
   // buttonOffset grows by the number of buttons added here: 1 in view-only mode, 3 otherwise.
   buttonOffset += buttonIdx - 2;
  }

  // _________________________________________________ IMPLEMENTATION XSelectable
  public void writeState()
  {
  }

  public void onHyperlinkAction( String target, String hrefAndAnchor )
  {
   ComboUtils.openLink(this, this, hrefAndAnchor, target);
  }

  // ___________________________________________________ INTERNALS
  protected void relayout()
  {
   // Every relayout of this viewer reruns the merge and so opens a new preview window.
   panel.mergeData();
  }
 }

 /**
  * Wraps a Document2 as an XDoc so the merge result can be opened in an XDocViewer; being an inner
  * class, it needs a DocPanel instance, hence panel.new DocCopy in DocPreviewer.
  */
 class DocCopy extends XDoc
 {
  public DocCopy( Document2 xdoc )
  {
   super(xdoc);
  }
 }
}
