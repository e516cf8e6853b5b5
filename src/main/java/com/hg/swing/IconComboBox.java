/*
 * Keeps a list of icons parallel to the combo's items, filled by addItem(text, icon), and uses a
 * renderer that looks up each icon by position.
 */
package com.hg.swing;

import java.awt.Component;
import java.awt.Dimension;
import java.util.ArrayList;
import java.util.List;

import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;

/**
 * A combo of labelled icons. In mode 1 the closed box shows only the icon.
 */
public class IconComboBox extends JComboBox {

	private List icons = new ArrayList();
	private int mode;

	public IconComboBox(String toolTip) {
		setToolTipText(toolTip);
		setRenderer(new DefaultListCellRenderer() {
			public Component getListCellRendererComponent(JList list, Object value, int index,
					boolean selected, boolean focused) {
				JLabel label = (JLabel) super.getListCellRendererComponent(list, value, index, selected, focused);
				// An index of -1 means the closed box is being drawn, so the selected item's icon
				// is used.
				int i = index >= 0 ? index : getSelectedIndex();
				// A position past the end of the icon list, or -1 with nothing selected, gets no
				// icon.
				label.setIcon(i >= 0 && i < icons.size() ? (Icon) icons.get(i) : null);
				// Mode 1 strips the text only from the closed box; the open list still shows it.
				if (index < 0 && mode == 1) {
					label.setText(null);
				}
				return label;
			}
		});
	}

	public void addItem(String text, Icon icon) {
		// The icon goes in first so it is already in place when adding the item triggers
		// rendering.
		icons.add(icon);
		addItem(text);
	}

	public void setMode(int mode) {
		this.mode = mode;
	}

	public Dimension getMaximumSize() {
		// Keeps box layouts from stretching the combo past its preferred size.
		return getPreferredSize();
	}
}
