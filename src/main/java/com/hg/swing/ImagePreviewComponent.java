/*
 * JFileChooser accessory that previews the selected image. Each property change that names a new
 * file starts a thread, which reads the file with ImageIO. The result is shown only if that file
 * is still selected, and the preview is hidden when nothing could be read.
 */
package com.hg.swing;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;

import javax.imageio.ImageIO;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JScrollPane;

/**
 * File preview component for file chooser.
 */
public class ImagePreviewComponent extends JComponent 
		implements Runnable, PropertyChangeListener, ActionListener {

	public JFileChooser chooser;
	private ImagePanel preview;
	private String lastPath;
	
	public ImagePreviewComponent(JFileChooser fileChooser) {
		this.chooser = fileChooser;
		setLayout(new BorderLayout());
		preview = new ImagePanel();
		add(new JScrollPane(preview), BorderLayout.CENTER);
		setPreferredSize(new Dimension(140, 0));
		// Stays hidden until an image has been read.
		setVisible(false);
	}
	  
	protected void showImage(BufferedImage img) {
		File file = chooser.getSelectedFile();
		// Drops the results of older threads whose file is no longer selected, so a slow load
		// cannot replace a newer one.
		if (file != null && file.getPath().equals(lastPath)) {
			preview.image = img;
			preview.setSize(preview.getPreferredSize());
			setVisible(preview.image != null);
			preview.repaint();
		}
	}

	public void propertyChange(PropertyChangeEvent ev) {
		File f = chooser.getSelectedFile();
		if (f != null && !f.getPath().equals(lastPath)) {
			lastPath = f.getPath();
			new Thread(this).start();
		}
	}
	
	public void run() {
		try {
			// ImageIO.read returns null for formats it cannot decode, and that hides the preview
			// in the same way an exception does.
			BufferedImage img = ImageIO.read(chooser.getSelectedFile());
			showImage(img);
		} catch (Exception e) {
			showImage(null);
		}
	}
	
	/** Shows the current preview image again. */
	public void actionPerformed(java.awt.event.ActionEvent evt) {
		showImage(preview.image);
	}
}
