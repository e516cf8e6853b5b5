/*
 * A key listener that lets fields outside the menu bar run the main window's menu accelerators. On
 * each key press it ignores plain typing, leaves alone keys the field binds itself, then searches
 * the menu bar depth first for an item with the same key stroke and clicks it if it is enabled.
 */
package com.beldarex.doc;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.KeyStroke;

/**
 * The main window's menu shortcuts for text fields outside its menu's reach (side panes and
 * dialogs): a key that is the accelerator of one of its menu items runs that item.
 */
public class KeyBindings {

	public static KeyListener createListener(final Editor editor) {
		return new KeyAdapter() {
			public void keyPressed(KeyEvent e) {
				// Keys without modifiers pass only for F1 to F12, so plain typing is never taken;
				// Ctrl+S goes on, bare S does not.
				if (e.getModifiersEx() == 0 && (e.getKeyCode() < KeyEvent.VK_F1 || e.getKeyCode() > KeyEvent.VK_F12))
					return;
				KeyStroke key = KeyStroke.getKeyStrokeForEvent(e);
				// Keys the field binds itself (copy, paste ...) stay the field's.
				if (e.getComponent() instanceof JComponent && ((JComponent) e.getComponent()).getInputMap().get(key) != null)
					return;
				JMenuItem item = find(editor.frame == null ? null : editor.frame.getJMenuBar(), key);
				if (item != null && item.isEnabled()) {
					// The click runs the item's action at once, and consuming the event stops the
					// field from handling the key too.
					item.doClick(0);
					e.consume();
				}
			}
		};
	}

	/** The menu item of the bar with the key stroke as its accelerator, or null. */
	static JMenuItem find(JMenuBar bar, KeyStroke key) {
		// A window without a frame or without a menu bar gives null.
		if (bar == null)
			return null;
		for (int i = 0; i < bar.getMenuCount(); i++) {
			JMenuItem item = find(bar.getMenu(i), key);
			if (item != null)
				return item;
		}
		return null;
	}

	private static JMenuItem find(JMenu menu, KeyStroke key) {
		if (menu == null)
			return null;
		for (int i = 0; i < menu.getItemCount(); i++) {
			JMenuItem item = menu.getItem(i);
			// Submenus are searched before the items that follow them, so the first match in menu
			// order wins.
			if (item instanceof JMenu) {
				item = find((JMenu) item, key);
				if (item != null)
					return item;
			} else if (item != null && key.equals(item.getAccelerator())) {
				return item;
			}
		}
		return null;
	}
}
