/*
 * Runs a document merge as a background task and shows the output in a new maximized window.
 * runTask calls DocRunner.runDocument on the panel's current document with the given parameters.
 * finish stores that output in panel.result and opens it in an XDocViewer, so it relies on runTask
 * having set xdoc.
 */
package com.beldarex.doc;

import com.hg.swing.BackgroundTask;
import com.hg.swing.SwingUtil;
import com.hg.xdoc.XDocViewer;

import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JFrame;

class DocPreviewer extends BackgroundTask
{
 private Document2 xdoc;
 private final Map params;
 final DocPanel panel;

 DocPreviewer( DocPanel panel, JComponent parent, Map params )
 {
  super(parent);
  this.panel = panel;
  this.params = params;
 }

 public void runTask() throws Exception
 {
  xdoc = DocRunner.runDocument(null, panel.xdoc, params);
 }

 public void finish()
 {
  panel.result = xdoc;
  JFrame frame = new JFrame(xdoc.getName());
  SwingUtil.decorate(frame);
  XDocViewer dOCViewer = new XDocViewer();

  frame.getContentPane().add(dOCViewer);
  frame.setBounds(0, 0, 800, 600);
  frame.setVisible(true);
  frame.setExtendedState(JFrame.MAXIMIZED_BOTH);
  dOCViewer.open(panel.new DocCopy(xdoc));
 }
}
