package com.hg.swing;

import java.awt.BorderLayout;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

/**
 * Work run off the event thread while a small window shows its progress message. runTask does
 * the work; finish runs on the event thread when it succeeded, an error is shown instead.
 */
public abstract class BackgroundTask implements Runnable {

	protected JComponent parent;
	private JDialog window;
	private JLabel message = new JLabel(" ");

	public BackgroundTask(JComponent parent) {
		this.parent = parent;
	}

	public abstract void runTask() throws Exception;

	public abstract void finish();

	public void setMessage(final String text) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				message.setText(text);
			}
		});
	}

	public void execute() {
		window = new JDialog(SwingUtilities.getWindowAncestor(parent));
		JProgressBar bar = new JProgressBar();
		bar.setIndeterminate(true);
		message.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
		window.getContentPane().add(message, BorderLayout.CENTER);
		window.getContentPane().add(bar, BorderLayout.SOUTH);
		window.setSize(300, 80);
		window.setLocationRelativeTo(parent);
		window.setVisible(true);
		new Thread(this).start();
	}

	public void run() {
		Exception error = null;
		try {
			runTask();
		} catch (Exception e) {
			error = e;
		}
		final Exception failure = error;
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				window.dispose();
				if (failure != null) {
					DialogUtil.showError(parent, failure);
				} else {
					finish();
				}
			}
		});
	}
}
