/*
 * A button whose click runs buildMenu and then shows popup on the chosen side through
 * SwingUtil.showPopup. label keeps the text apart from the button's own text, so setMode and
 * setIcon can hide or restore it through updateText. The size adds 8 pixels of width for the
 * drop-down triangle painted at the right edge.
 */
package com.hg.swing;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JPopupMenu;
import javax.swing.SwingConstants;

/**
 * A button that opens a popup. The text is shown beside the icon, or only as tooltip in mode 1
 * when there is an icon. Subclasses fill the popup lazily in buildMenu.
 */
public class MenuButton extends JButton implements ActionListener {

	/** The popup; it may be replaced before it is shown. */
	public JPopupMenu popup = new JPopupMenu();
	private int popupAlign = SwingConstants.BOTTOM;
	private int mode;
	private String label;

	public MenuButton(String text) {
		this(text, null);
	}

	public MenuButton(String text, String iconName) {
		label = text;
		if (iconName != null) {
			super.setIcon(Resource.getIcon(iconName));
		}
		setToolTipText(text);
		setHorizontalAlignment(LEFT);
		updateText();
		// The button listens to itself, so every click rebuilds the popup and shows it.
		addActionListener(this);
	}

	public JPopupMenu getPopupMenu() {
		return popup;
	}

	/** The side the popup opens on, as a SwingConstants value (BOTTOM by default). */
	public void setPopupAlign(int align) {
		popupAlign = align;
	}

	public void setMode(int mode) {
		this.mode = mode;
		updateText();
	}

	public void setIcon(Icon icon) {
		super.setIcon(icon);
		updateText();
	}

	private void updateText() {
		// In mode 1 without an icon the text still shows, so the button never goes blank.
		setText(mode == 1 && getIcon() != null ? null : label);
	}

	/** Fills the popup before it is shown. */
	protected void buildMenu() {
	}

	/** Shows the popup (again). */
	public void refreshMenu() {
		buildMenu();
		// buildMenu runs before showPopup, so the popup's size used for placement already includes
		// the new entries.
		SwingUtil.showPopup(this, popup, popupAlign);
	}

	public void actionPerformed(ActionEvent e) {
		refreshMenu();
	}

	public Dimension getPreferredSize() {
		Dimension d = super.getPreferredSize();
		// The 8 pixels make room for the mark; the height is at least 16.
		return new Dimension(d.width + 8, Math.max(d.height, 16));
	}

	public Dimension getMaximumSize() {
		// Keeps toolbars from stretching the button.
		return getPreferredSize();
	}

	/** Draws the drop-down mark at the right edge. */
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		// The mark starts 9 pixels from the right edge, just above the vertical middle.
		int x = getWidth() - 9, y = getHeight() / 2 - 1;
		// When disabled, the mark uses a darker shade of the background.
		g.setColor(isEnabled() ? getForeground() : getBackground().darker());
		// Fills a downward triangle 5 pixels wide and 3 high, with corners (x,y), (x+5,y) and
		// (x+2,y+3).
		g.fillPolygon(new int[] { x, x + 5, x + 2 }, new int[] { y, y, y + 3 }, 3);
	}
}
