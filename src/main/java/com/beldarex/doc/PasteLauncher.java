/*
 * Pastes a document as a SwingWorker. launch shows a wait cursor and starts the worker, and
 * doInBackground opens the file off the event thread. done then runs on the event thread, restores
 * the cursor and pastes the result at the stored point.
 */
package com.beldarex.doc;

import com.hg.doc.HeadingUtil;
import com.hg.swing.DialogUtil;

import java.awt.Cursor;
import java.awt.Point;

import javax.swing.SwingWorker;

/**
 * Pastes the content of a document file into a view at a point: the file is read in the
 * background and its content pasted on the event thread.
 */
public class PasteLauncher extends SwingWorker {
	private final Cursors view;
	private final Editor editor;
	private final String path;
	private final Point location;

	public PasteLauncher(Cursors view, Editor editor, String path, Point location) {
		this.view = view;
		this.editor = editor;
		this.path = path;
		this.location = location;
	}

	public void launch() {
		editor.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		execute();
	}

	protected Object doInBackground() throws Exception {
		return HeadingUtil.openDoc(path);
	}

	protected void done() {
		// Restored first, so the cursor resets even when opening failed.
		editor.setCursor(Cursor.getDefaultCursor());
		try {
			view.pasteDocument((Document2) get(), location);
			editor.changed();
		} catch (Exception e) {
			// get wraps a failure in an ExecutionException, so its cause is shown instead.
			DialogUtil.showError(editor, e.getCause() != null ? e.getCause() : e);
		}
	}
}
