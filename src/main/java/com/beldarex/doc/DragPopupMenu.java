/*
 * Builds a popup menu listing the element kinds a drag from the data pane can create. Each item
 * keeps its ComponentPalette type as its component name. When an item is chosen, actionPerformed
 * reads that type back and sends it, together with the item's label and icon, to the pane
 * registered with attach.
 */
package com.beldarex.doc;

import com.hg.swing.Resource;
import com.hg.util.Messages;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

/**
 * The kinds of element a drag from the data pane creates, as ComponentPalette types; the chosen
 * one is reported to the attached pane (setDragType). withText adds plain text (type 0) first.
 */
public class DragPopupMenu extends JPopupMenu implements ActionListener {

	/**
	 * TYPES, NAMES and ICONS are parallel arrays, so index i of each describes one menu item, and
	 * NAMES supplies the message key suffix after "doc.Comp". A new kind needs an entry at the
	 * same index in all three arrays, or the loop in the constructor pairs the wrong label or
	 * icon, or runs past a shorter array.
	 */
	static final int[] TYPES = { ComponentPalette.TYPE_STEXT, ComponentPalette.TYPE_RECT, ComponentPalette.TYPE_ML,
			ComponentPalette.TYPE_IMAGE, ComponentPalette.TYPE_BARCODE, ComponentPalette.TYPE_CHART,
			ComponentPalette.TYPE_TABLE, ComponentPalette.TYPE_CDOC, ComponentPalette.TYPE_INPUT,
			ComponentPalette.TYPE_DICT };
	static final String[] NAMES = { "SText", "Rect", "ML", "Image", "Barcode", "Chart", "Table", "CDoc", "Input", "Dict" };
	static final String[] ICONS = { "stext", "rectangle", "html", "img", "barcode", "chart", "xtable", "xdoc",
			"textfield", "dic" };
	private XDataSplitPane target;

	public DragPopupMenu(boolean withText) {
		if (withText)
			addItem(0, Messages.get("swing.Text"), "text");
		for (int i = 0; i < TYPES.length; i++)
			addItem(TYPES[i], Messages.get("doc.Comp" + NAMES[i]), ICONS[i]);
	}

	private void addItem(int type, String text, String icon) {
		JMenuItem item = new JMenuItem(text, Resource.getIcon(icon));
		// The type is stored as the item's name text so actionPerformed can recover it with
		// Integer.parseInt; the plain-text item stores "0".
		item.setName(String.valueOf(type));
		item.addActionListener(this);
		add(item);
	}

	public void attach(XDataSplitPane target) {
		this.target = target;
	}

	public void actionPerformed(ActionEvent e) {
		JMenuItem item = (JMenuItem) e.getSource();
		// Until attach has been called with a pane, choices are ignored.
		if (target != null)
			target.setDragType(Integer.parseInt(item.getName()), item.getText(), item.getIcon());
	}
}
