/*
 * Split view that shows an XML document as a tree on the left and as pretty-printed text on the
 * right. A toolbar above the text copies it or saves it as UTF-8. showXml fills both views from
 * one dom4j document and sets the default save name, and replaceToolBar wraps the original toolbar
 * in an ActionToolBar.
 */
package com.hg.swing;

import com.beldarex.doc.DataDialog;
import com.beldarex.doc.EditorFactory;
import com.hg.swing.tree.xml.XmlTreePanel;
import com.hg.util.Base64Util;
import com.hg.util.Messages;
import com.hg.util.PrettyXmlWriter;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.StringWriter;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.JToolBar;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;

/**
 * a Split panel to show both XML and Tree view
 */
public class XmlViewPanel extends JSplitPane {

	private XmlTreePanel treeView = new XmlTreePanel();
	private JTextArea textArea;
	protected String fileName = "xml.xml";
	private JToolBar toolBar;
	private JPanel panel;

	public XmlViewPanel() {
		setDividerSize(6);
		// The tree pane starts out 220 pixels wide.
		setDividerLocation(220);
		setLeftComponent(treeView);
		
		panel = new JPanel(new BorderLayout());
		SwingUtil.decorate(panel);
		JScrollPane scroll = EditorFactory.createEditor("text/xml");
		// The viewport view is cast to JTextArea, so the factory must return a scroll pane that
		// wraps one.
		textArea = (JTextArea)scroll.getViewport().getView();
		textArea.setFont(new Font("Dialog", Font.PLAIN, 12));
		panel.add(scroll, BorderLayout.CENTER);

		// toolbar
		toolBar = new JToolBar();
		toolBar.setRollover(true);
		JButton button = new JButton(Resource.getIcon("copy"));
		button.setToolTipText(Messages.get("swing.Copy"));
		toolBar.add(button);
		button.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e) {
					Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(textArea.getText()), null);
			}
		});

		button = new JButton(Resource.getIcon("save"));
		button.setToolTipText(Messages.get("swing.Save"));
		button.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				JFileChooser fc = new AppFileChooser();
				// Proposes the name set by showXml, or "xml.xml" until it has been called.
				fc.setSelectedFile(new File(fileName));
				// open dialog
				if (fc.showSaveDialog(XmlViewPanel.this) == JFileChooser.APPROVE_OPTION) {
					try {
						// Encoding or write failures go to an error dialog and are not thrown.
						Base64Util.saveStream(new ByteArrayInputStream(textArea.getText().getBytes("utf-8")), fc.getSelectedFile().getPath());
					} catch (Exception e1) {
						DialogUtil.showError(e1);
					}
				}
			}
		});
		toolBar.add(button);
		panel.add(toolBar, BorderLayout.NORTH);

		setRightComponent(panel);
	}

	public void showXml(String fileName, Document doc) {
		// Appends ".xml" every time, so "order" becomes "order.xml".
		this.fileName = fileName + ".xml";
		if (doc != null) {
			try {
				treeView.setRoot(doc.getRootElement());
				StringWriter w = new StringWriter();
				OutputFormat fmt = OutputFormat.createPrettyPrint();
				// With trimming off, text content keeps its whitespace while elements are still
				// indented.
				fmt.setTrimText(false);
				XMLWriter xmlWriter = new PrettyXmlWriter(w, fmt);
				xmlWriter.write(doc);
				xmlWriter.close();
				textArea.setText(w.toString());
				textArea.setCaretPosition(0);
			} catch (Exception e) {
				// A failure while building the tree or writing the text is reported in a dialog
				// owned by this panel.
				DialogUtil.showError(this, e);
			}
		} else {
			// A null document empties both the tree and the text.
			treeView.setRoot((Element)null);
			textArea.setText("");
		}
	}
	
	public void replaceToolBar(DataDialog fe) {
		panel.remove(toolBar);
		ActionToolBar toolBar = new ActionToolBar(this.toolBar, fe);
		// Same swap as in the code view, applied to the right-hand panel that holds the editor.
		panel.add(toolBar, BorderLayout.NORTH);
	}
}
