/*
 * A modal dialog that edits a "dict:" format as one pair a line. pick turns commas into line
 * breaks, shows the dialog, and on OK joins the non-empty trimmed lines back together with commas.
 */
package com.beldarex.doc;

import java.awt.BorderLayout;
import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JScrollPane;

import com.hg.swing.TextEditor;
import com.hg.util.Messages;

/**
 * Dialog for a dictionary text format "dict:code=text,code=text": the pairs are edited one a line.
 */
public class DictionaryPicker extends DataDialog {
	private TextEditor area = new TextEditor();

	public DictionaryPicker(Component owner) {
		super(owner);
		setModal(true);
		setTitle(Messages.get("doc.FormatDict"));
		getContentPane().add(new JLabel(Messages.get("doc.DictItems")), BorderLayout.NORTH);
		getContentPane().add(new JScrollPane(area), BorderLayout.CENTER);
		addBottomButtons();
		setSize(320, 300);
	}

	/** The format for the pairs entered, starting from format; null when cancelled. */
	public String pick(String format) {
		// A null format, or one without the "dict:" prefix, starts from an empty list.
		String items = format != null && format.startsWith("dict:") ? format.substring(5) : "";
		area.setText(items.replace(',', '\n'));
		reset();
		initDialog();
		setVisible(true);
		if (!accepted)
			return null;
		StringBuffer sb = new StringBuffer("dict:");
		String[] lines = area.getText().split("\n");
		for (int i = 0; i < lines.length; i++) {
			String line = lines[i].trim();
			if (line.length() > 0)
				sb.append(sb.length() > 5 ? "," : "").append(line);
		}
		return sb.toString();
	}
}
