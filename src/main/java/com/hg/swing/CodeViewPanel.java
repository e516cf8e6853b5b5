/*
 * Shows text in an editor built by EditorFactory, with a toolbar that copies all of the text to
 * the system clipboard or saves it as a UTF-8 file. setCode loads the text and sets the default
 * save name, and replaceToolBar puts an ActionToolBar wrapping the original toolbar in its place.
 */
package com.hg.swing;

import com.beldarex.doc.DataDialog;
import com.beldarex.doc.EditorFactory;
import com.hg.util.Base64Util;
import com.hg.util.Messages;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.ByteArrayInputStream;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JToolBar;

/**
 * Text data view panel
 */
public class CodeViewPanel extends JPanel {
	
	private JTextArea textArea;
	protected String fileName = "code.txt";
	private JToolBar toolBar;

	/**
	 * Creates a panel.
	 */
	public CodeViewPanel(String language) {
		super(new BorderLayout());
		SwingUtil.decorate(this );
		String type = "text/plain";
		// The language must be non-null. "js", "sh" and "py" map to their own types, and anything
		// else becomes "text/" plus the language, so "xml" gives "text/xml".
		if (language.equals("js"))
			type = "text/javascript";
		else if (language.equals("sh"))
			type = "text/unix";
		else if (language.equals("py"))
			type = "text/python";
		else
			type = "text/" + language;
		JScrollPane scroll = EditorFactory.createEditor(type);
		// The viewport view is cast to JTextArea, so the factory must return a scroll pane that
		// wraps one.
		textArea = (JTextArea)scroll.getViewport().getView();
		textArea.setLineWrap(true);
		textArea.setFont(new Font("Dialog", Font.PLAIN, 12));
		add(scroll, BorderLayout.CENTER);
		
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
		button.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e) {
				JFileChooser fc = new AppFileChooser();
				// Proposes the name last passed to setCode, or "code.txt" until it has been
				// called.
				fc.setSelectedFile(new File(fileName));
				// open dialog
				if (fc.showSaveDialog(CodeViewPanel.this) == JFileChooser.APPROVE_OPTION) {
					try {
						// Any failure while encoding or writing goes to an error dialog and is not
						// thrown.
						Base64Util.saveStream(new ByteArrayInputStream(textArea.getText().getBytes("utf-8")), fc.getSelectedFile().getPath());
					} catch (Exception e1) {
						DialogUtil.showError(e1);
					}
				}
			}
		});
		toolBar.add(button);
		
		add(toolBar, BorderLayout.NORTH);
	}
	
	public void setCode(String fileName, String code) {
		this.fileName = fileName;
		textArea.setText(code);
		// Moving the caret to 0 scrolls back to the top of the new text.
		textArea.setCaretPosition(0);
	}
	
	public void replaceToolBar(DataDialog fe) {
		remove(toolBar);
		// The original toolbar is handed to ActionToolBar, and the field still refers to it.
		ActionToolBar toolBar = new ActionToolBar(this.toolBar, fe);
		add(toolBar, BorderLayout.NORTH);
	}
}
