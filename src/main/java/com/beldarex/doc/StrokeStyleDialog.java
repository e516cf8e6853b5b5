/*
 * A modal dialog for choosing the characters that draw a line, with a live preview of the stroke.
 */
package com.beldarex.doc;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;

import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import com.hg.util.Messages;

/**
 * Modal dialog for a line drawn with characters: result is the stroke style "@" + the characters
 * (as ShapePropertyBar draws it), confirmed tells whether it was closed with OK and a text.
 */
public class StrokeStyleDialog extends DataDialog {
	public boolean confirmed;
	public String result;
	/**
	 * The dialog starts with this one character as its text.
	 */
	private JTextField field = new JTextField("\u25cf");
	private ShapePropertyBar.StrokeStyleLabel preview = new ShapePropertyBar.StrokeStyleLabel("@\u25cf", false);

	public StrokeStyleDialog(Component owner) {
		super(owner);
		setModal(true);
		setTitle(Messages.get("doc.LineStyle"));
		getContentPane().add(new JLabel(Messages.get("swing.Text")), BorderLayout.WEST);
		getContentPane().add(field, BorderLayout.CENTER);
		preview.setPreferredSize(new Dimension(240, 32));
		getContentPane().add(preview, BorderLayout.NORTH);
		// All three events go to changedUpdate; an empty field leaves the preview showing the last
		// non-empty text.
		field.getDocument().addDocumentListener(new DocumentListener() {
			public void insertUpdate(DocumentEvent e) {
				changedUpdate(e);
			}

			public void removeUpdate(DocumentEvent e) {
				changedUpdate(e);
			}

			public void changedUpdate(DocumentEvent e) {
				if (field.getText().length() > 0)
					preview.setText("@" + field.getText());
			}
		});
		addBottomButtons();
		pack();
	}

	public void showDialog() {
		// The dialog is reset before it is shown, and since it is modal, setVisible returns only
		// once it is closed.
		reset();
		initDialog();
		setVisible(true);
		// OK with an empty field does not count: typing "-" and pressing OK gives "@-", while an
		// empty field gives null.
		confirmed = accepted && field.getText().length() > 0;
		result = confirmed ? "@" + field.getText() : null;
	}
}
