/*
 * Helpers for Swing tests. find and findButton walk the component trees, awaitChooser polls the
 * open windows for a showing file chooser, and answer replies to modal dialogs from a worker
 * thread as they show. onEdt runs code on the event thread and waits for it, and clipboard reads
 * the system clipboard as text.
 */
package com.hg.swing;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Container;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.AWTEventListener;
import java.awt.event.ComponentEvent;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;

/** Finds components of the windows under test and drives modal dialogs from the test thread. */
public class SwingTestUtil {

	/**
	 * A depth-first search that checks the component itself before its children and returns the
	 * first match, or null.
	 */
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

	/**
	 * Matches on either the tooltip or the text, so buttons with only an icon can be found by
	 * their tooltip. label must not be null.
	 */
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
		// Polls for up to 200 × 50 ms = 10 s, and looks only at showing windows, so choosers
		// already closed are skipped.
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

	/**
	 * Runs each action, on the event thread, on the next dialog that shows after this call, one after
	 * another. Dialogs that were already showing (left by another test) are never taken.
	 */
	@SafeVarargs
	public static Thread answer(Consumer<JDialog>... actions) {
		// The listener fills this queue on the event thread, and the worker thread drains it.
		BlockingQueue<JDialog> shown = new LinkedBlockingQueue<>();
		AWTEventListener listener = e -> {
			if (e.getID() == ComponentEvent.COMPONENT_SHOWN && e.getSource() instanceof JDialog)
				shown.add((JDialog) e.getSource());
		};
		// The listener is registered before the method returns, so a dialog the caller opens
		// afterwards cannot be missed.
		Toolkit.getDefaultToolkit().addAWTEventListener(listener, AWTEvent.COMPONENT_EVENT_MASK);
		Thread t = new Thread(() -> {
			try {
				for (Consumer<JDialog> action : actions) {
					// Each action waits up to 60 s for its dialog.
					JDialog d = shown.poll(60, TimeUnit.SECONDS);
					if (d == null)
						throw new AssertionError("no dialog showed");
					// The call waits for the action to finish before the next dialog is taken.
					onEdt(() -> action.accept(d));
				}
			} catch (Exception e) {
				throw new RuntimeException(e);
			} finally {
				// The listener is removed however the thread ends.
				Toolkit.getDefaultToolkit().removeAWTEventListener(listener);
			}
		});
		// A daemon thread still waiting for a dialog does not keep the JVM alive.
		t.setDaemon(true);
		t.start();
		return t;
	}

	public static void onEdt(Runnable r) throws Exception {
		// invokeAndWait throws an Error if called on the event thread itself, so this is only for
		// the test thread.
		SwingUtilities.invokeAndWait(r);
	}

	public static String clipboard() throws Exception {
		// The cast assumes the clipboard holds text.
		return (String) Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor);
	}
}
