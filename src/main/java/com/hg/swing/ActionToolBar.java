package com.hg.swing;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;

import com.beldarex.doc.DataDialog;

/**
 * The toolbar of a dialog. Bound to the dialog, Escape closes it as Cancel does.
 */
public class ActionToolBar extends JPanel {

	public JToolBar toolBar;

	public ActionToolBar(JToolBar toolBar) {
		super(new BorderLayout());
		this.toolBar = toolBar;
		toolBar.setFloatable(false);
		add(toolBar, BorderLayout.CENTER);
	}

	public ActionToolBar(JToolBar toolBar, DataDialog dialog) {
		this(toolBar);
		bind(dialog);
	}

	public void bind(final DataDialog dialog) {
		dialog.getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
				.put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "cancel");
		dialog.getRootPane().getActionMap().put("cancel", new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				dialog.accepted = false;
				dialog.setVisible(false);
			}
		});
	}
}
