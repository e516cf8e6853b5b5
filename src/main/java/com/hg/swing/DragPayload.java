package com.hg.swing;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;

/**
 * Transferable data offered in several flavours: data[i] is the data of flavors[i].
 */
public class DragPayload implements Transferable {

	private Object[] data;
	private DataFlavor[] flavors;

	public DragPayload(Object[] data, DataFlavor[] flavors) {
		this.data = data;
		this.flavors = flavors;
	}

	public DataFlavor[] getTransferDataFlavors() {
		return flavors;
	}

	public boolean isDataFlavorSupported(DataFlavor flavor) {
		for (int i = 0; i < flavors.length; i++) {
			if (flavors[i].equals(flavor)) {
				return true;
			}
		}
		return false;
	}

	public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
		for (int i = 0; i < flavors.length; i++) {
			if (flavors[i].equals(flavor)) {
				return data[i];
			}
		}
		throw new UnsupportedFlavorException(flavor);
	}
}
