package com.beldarex.doc;

import java.awt.BorderLayout;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

/**
 * The designer's main window: the editing component that holds its frame.
 */
public class Editor extends JPanel {

	public JFrame frame;

	public Editor(JFrame frame) {
		super(new BorderLayout());
		this.frame = frame;
	}

	public static void main(String[] args) {
		SwingUtilities.invokeLater(() -> {
			JFrame frame = new JFrame("Document Designer");
			frame.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
			frame.setContentPane(new Editor(frame));
			frame.setSize(1024, 768);
			frame.setLocationRelativeTo(null);
			frame.setVisible(true);
		});
	}
}
