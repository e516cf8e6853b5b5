/*
 * Shows a modal dialog with an editable type combo over a text area and, on OK, writes both back
 * to a BarcodeElement as its "type" and "value" attributes before repainting the editor.
 */
package com.beldarex.doc;

import com.hg.util.Messages;

import java.awt.BorderLayout;

import javax.swing.JComboBox;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * The barcode dialog: the type of the code and the text it holds.
 */
public class BarcodeEditor extends DataDialog {
	private static final String[] TYPES = { "QRCode", "Code128", "Code39", "EAN13", "EAN8", "UPCA", "UPCE", "ITF", "Codabar",
			"Code93", "PDF417", "DataMatrix", "Aztec" };
	private Editor editor;
	private JComboBox typeBox = new JComboBox(TYPES);
	private JTextArea valueArea = new JTextArea(4, 24);

	public BarcodeEditor(Editor editor) {
		super(editor);
		this.editor = editor;
		setModal(true);
		setTitle(Messages.get("doc.CompBarcode"));
		// Editable, so a type outside TYPES can be typed in; BarcodePainter decides whether it
		// names a format.
		typeBox.setEditable(true);
		getContentPane().add(typeBox, BorderLayout.NORTH);
		getContentPane().add(new JScrollPane(valueArea), BorderLayout.CENTER);
		addBottomButtons();
		pack();
		initDialog();
	}

	/** Edits the barcode's type and value; true when the dialog was closed with OK. */
	public boolean open(BarcodeElement model) {
		reset();
		typeBox.setSelectedItem(model.barcodeType);
		valueArea.setText(model.value);
		// The dialog is modal, so this call returns only once it is closed, and accepted then
		// tells OK from cancel.
		setVisible(true);
		if (accepted) {
			model.setAttribute("type", String.valueOf(typeBox.getSelectedItem()));
			model.setAttribute("value", valueArea.getText());
			editor.repaint();
		}
		return accepted;
	}
}
