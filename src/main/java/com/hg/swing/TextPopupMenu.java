/*
 * Right-click menu for text components with cut, copy, paste, delete, clear and select-all. One
 * static instance serves every component: install registers it as a mouse listener. A right click
 * on an enabled component records that component as the target and enables only the commands that
 * apply, and the items then act on that target.
 */
package com.hg.swing;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.KeyStroke;
import javax.swing.text.Document;
import javax.swing.text.JTextComponent;
import javax.swing.text.Position;

import com.hg.util.Messages;

public class TextPopupMenu extends JPopupMenu implements MouseListener, ActionListener {

	private JTextComponent target;
	/**
	 * Built as a field initializer so it exists before the constructor attaches its listener. The
	 * other items are built in the constructor.
	 */
	private JMenuItem cutItem = new JMenuItem(Messages.get("swing.Cut"), Resource.getIcon("cut"));
	private JMenuItem copyItem;
	private JMenuItem pasteItem;
	private JMenuItem deleteItem;
	private JMenuItem clearItem;
	private JMenuItem selectAllItem;
	
	/**
	 * Created when the class loads and shared by all installed components, so the target moves
	 * with each right click.
	 */
	private static TextPopupMenu instance = new TextPopupMenu();
	
	/**
	 * Installs popup menu.
	 */
	public static void install(JTextComponent txt) {
		txt.addMouseListener(instance);
	}
	
	private void updateMenuState(JTextComponent txt) {
		this.target = txt;
		
		// Copy needs a selection. Cut and delete also need an editable component, paste and clear
		// need only editability, and select-all needs some text.
		copyItem.setEnabled(target.getSelectedText() != null);
		cutItem.setEnabled(target.getSelectedText() != null &&
				txt.isEditable());
		deleteItem.setEnabled(cutItem.isEnabled());
		
		clearItem.setEnabled(txt.isEditable());
		pasteItem.setEnabled(txt.isEditable());
		selectAllItem.setEnabled(target.getText().length() > 0);
	}
	
	public TextPopupMenu() {
		cutItem.addActionListener(this);
		copyItem = new JMenuItem(Messages.get("swing.Copy"), Resource.getIcon("copy"));
		copyItem.addActionListener(this);
		pasteItem = new JMenuItem(Messages.get("swing.Paste"), Resource.getIcon("paste"));
		pasteItem.addActionListener(this);
		deleteItem = new JMenuItem(Messages.get("swing.Delete"), Resource.getIcon("delete"));
		deleteItem.addActionListener(this);
		clearItem = new JMenuItem(Messages.get("swing.Clear"), Resource.getIcon("clear"));
		clearItem.addActionListener(this);
		selectAllItem = new JMenuItem(Messages.get("swing.SelectAll"), Resource.getIcon("selectall"));
		selectAllItem.addActionListener(this);
		
		add(cutItem);
		add(copyItem);
		add(pasteItem);
		add(deleteItem);
		add(clearItem);
		addSeparator();
		add(selectAllItem);
		
		cutItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_X, InputEvent.CTRL_MASK));
		copyItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_C, InputEvent.CTRL_MASK));
		pasteItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_V, InputEvent.CTRL_MASK));
		deleteItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0));
		selectAllItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_A, InputEvent.CTRL_MASK));
	}

	/**
	 * Track popup.
	 */
	public void mouseClicked(MouseEvent e) {
		// BUTTON3 is the right mouse button, and disabled components get no menu.
		if (e.getButton() == MouseEvent.BUTTON3) {
			JTextComponent txt = (JTextComponent)e.getSource();
			if (txt.isEnabled()) {
				// Works on the shared instance, which is the listener installed on every
				// component.
				instance.updateMenuState(txt);
				instance.show(txt, e.getX(), e.getY());
			}
		}
	}
	
	public void mousePressed(MouseEvent e) {}
	public void mouseReleased(MouseEvent e) { }
	public void mouseEntered(MouseEvent e) {}
	public void mouseExited(MouseEvent e) {}
	
	/**
	 * Triggers popup commands.
	 */
	public void actionPerformed(ActionEvent e) {
		Object src = e.getSource();
		
		if (src == cutItem) {
			target.cut();
		} else if (src == copyItem) {
			target.copy();
		} else if (src == pasteItem) {
			target.paste();
		} else if (src == selectAllItem) {
			target.selectAll();
		} else if (src == deleteItem) {
			// Removes the selection straight from the document and leaves the clipboard untouched,
			// unlike cut.
			Document doc = target.getDocument();
			int selectionStart = target.getSelectionStart();
			int selectionEnd = target.getSelectionEnd();
			try {
				Position start = doc.createPosition(selectionStart);
				Position end = doc.createPosition(selectionEnd);
				// An empty selection has equal offsets, so nothing is removed. Document errors are
				// ignored.
				if (start != null && end != null && 
						start.getOffset() != end.getOffset()) {
					doc.remove(start.getOffset(), end.getOffset() - start.getOffset());
				}
			} catch (Exception ex) {
			}
		} else if (src == clearItem) {
			target.setText("");
		}
	}
}
