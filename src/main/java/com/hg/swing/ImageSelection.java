/*
 * Wraps an image as clipboard content offered only in the standard image flavor. Asking for any
 * other flavor throws UnsupportedFlavorException.
 */
package com.hg.swing;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.image.BufferedImage;

/**
 * An image on the clipboard.
 */
public class ImageSelection implements Transferable {

	private BufferedImage image;

	public ImageSelection(BufferedImage image) {
		this.image = image;
	}

	public DataFlavor[] getTransferDataFlavors() {
		return new DataFlavor[] { DataFlavor.imageFlavor };
	}

	public boolean isDataFlavorSupported(DataFlavor flavor) {
		// Only imageFlavor passes.
		return DataFlavor.imageFlavor.equals(flavor);
	}

	public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
		if (!isDataFlavorSupported(flavor)) {
			throw new UnsupportedFlavorException(flavor);
		}
		// Hands back the same image object it was built with.
		return image;
	}
}
