package com.hg.swing;

import java.awt.Component;
import java.awt.Container;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;

import javax.swing.AbstractButton;
import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;

/** Finds components of the windows under test and drives modal dialogs from the test thread. */
public class SwingTestUtil {

	public static <T> T find(Component c, Class<T> type) {
		if (type.isInstance(c))
			return type.cast(c);
		if (c instanceof Container)
			for (Component child : ((Container) c).getComponents()) {
				T t = find(child, type);
				if (t != null)
					return t;
			}
		return null;
	}

	public static AbstractButton findButton(Component c, String label) {
		if (c instanceof AbstractButton && (label.equals(((AbstractButton) c).getToolTipText()) || label.equals(((AbstractButton) c).getText())))
			return (AbstractButton) c;
		if (c instanceof Container)
			for (Component child : ((Container) c).getComponents()) {
				AbstractButton b = findButton(child, label);
				if (b != null)
					return b;
			}
		return null;
	}

	/** The file chooser of the modal dialog that is opening, once it shows. */
	public static JFileChooser awaitChooser() throws Exception {
		for (int i = 0; i < 200; i++) {
			for (Window w : Window.getWindows()) {
				JFileChooser fc = w.isShowing() ? find(w, JFileChooser.class) : null;
				if (fc != null)
					return fc;
			}
			Thread.sleep(50);
		}
		throw new AssertionError("no file chooser opened");
	}

	public static void onEdt(Runnable r) throws Exception {
		SwingUtilities.invokeAndWait(r);
	}

	public static String clipboard() throws Exception {
		return (String) Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor);
	}
}
