/*
 * Entry point: on the Swing event thread it creates the viewer and optionally points it at a
 * conversion server. It then opens the first argument and puts the viewer in a frame. The viewer's
 * state is written when the window closes.
 */
package com.hg.jpd;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

/**
 * Starts the viewer in a window: with a file or URL argument it opens that document (.jpd, .jar,
 * or other formats through the conversion server named by -Djpd.server=URL); without one it
 * shows the documents packed with it (a self-viewing jar).
 */
public class ViewerMain {

	public static void main(final String[] args) {
		// All Swing construction runs on the event dispatch thread.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				final JpdViewer viewer = new JpdViewer();
				String server = System.getProperty("jpd.server");
				if (server != null) {
					// When -Djpd.key is not given, the key is an empty string.
					viewer.setXDocServer(server, System.getProperty("jpd.key", ""));
				}
				if (args.length > 0) {
					// Only the first argument is used; it is opened before the frame exists, and
					// setFrame then applies the title.
					viewer.open(args[0]);
				}
				JFrame frame = new JFrame(viewer.getTitle());
				frame.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
				frame.addWindowListener(new WindowAdapter() {
					public void windowClosing(WindowEvent e) {
						// Window listeners run before JFrame's EXIT_ON_CLOSE ends the process, so
						// the state is written before exit.
						viewer.writeState();
					}
				});
				viewer.setFrame(frame);
				frame.getContentPane().add(viewer);
				frame.setSize(900, 700);
				frame.setLocationRelativeTo(null);
				frame.setVisible(true);
			}
		});
	}
}
