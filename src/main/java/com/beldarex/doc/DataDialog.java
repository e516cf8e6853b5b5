/*
 * A base dialog with OK and Cancel buttons and an optional form built from FormItems. Subclasses
 * add items and call addBottomButtons. Before each showing they call reset and initDialog, and
 * afterwards they read accepted. OK goes through the overridable commitText, and Cancel clears
 * accepted and hides the dialog. Item values are looked up by FormItem key.
 */
package com.beldarex.doc;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import com.hg.swing.FormItem;
import com.hg.swing.FormPanel;
import com.hg.util.Messages;

/**
 * The base of the designer's dialogs: OK and Cancel buttons (accepted tells which closed it) and
 * an optional form of FormItems in items.
 */
public class DataDialog extends JDialog {

	/** True when the dialog was closed with OK. */
	public boolean accepted;
	/** The FormItems of the form. */
	protected ArrayList items = new ArrayList();
	private Component owner;

	public DataDialog(Component owner) {
		// The parent window is the owner itself when it is a Window, otherwise its window
		// ancestor, and none for a null owner.
		super(owner instanceof Window ? (Window) owner : owner == null ? null : SwingUtilities.getWindowAncestor(owner));
		this.owner = owner;
	}

	public JPanel createButtonPanel() {
		JPanel panel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		JButton ok = new JButton(Messages.get("swing.OK"));
		ok.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				commitText();
			}
		});
		JButton cancel = new JButton(Messages.get("swing.Cancel"));
		cancel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				accepted = false;
				setVisible(false);
			}
		});
		panel.add(ok);
		panel.add(cancel);
		// Pressing Enter in the dialog acts as OK.
		getRootPane().setDefaultButton(ok);
		return panel;
	}

	public void addBottomButtons() {
		getContentPane().add(createButtonPanel(), BorderLayout.SOUTH);
	}

	/** OK: accepts and closes. */
	protected void commitText() {
		accepted = true;
		setVisible(false);
	}

	public void reset() {
		// Clears an earlier OK, so that accepted reflects only the next showing.
		accepted = false;
	}

	/** Places the dialog over its owner. */
	protected void initDialog() {
		setLocationRelativeTo(owner);
	}

	/** The form of the items. */
	protected FormPanel createItemPanel() {
		FormPanel panel = new FormPanel();
		for (int i = 0; i < items.size(); i++) {
			panel.add((FormItem) items.get(i));
		}
		return panel;
	}

	private FormItem getItem(String key) {
		// This is a linear scan. With duplicate keys, getItemValue and setItemValue only ever
		// reach the first item.
		for (int i = 0; i < items.size(); i++) {
			if (((FormItem) items.get(i)).key.equals(key)) {
				return (FormItem) items.get(i);
			}
		}
		return null;
	}

	/** The value of the item under key; null when there is none. */
	public String getItemValue(String key) {
		FormItem item = getItem(key);
		return item == null ? null : item.getValue();
	}

	public void setItemValue(String key, String value) {
		FormItem item = getItem(key);
		// An unknown key is ignored.
		if (item != null) {
			item.setValue(value);
		}
	}
}
