/*
 * Fills a font name combo with names passed through XFont.toInnerName, ordered and free of
 * duplicates through LinkedHashSet. The constructor loads the default list at once. setFontNames
 * replaces the list, and setDocument later moves the fonts that a Document2's text runs use to the
 * front while keeping the rest. Both rebuild the model and then restore the earlier selection, so
 * a chosen name survives a reload.
 */
package com.beldarex.doc;

import java.awt.Component;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JList;

/**
 * Font name combo: the document font names first, then the fonts of the system. With preview the
 * list shows each name in its own font; editable lets a name be typed.
 */
public class FontNameBox extends JComboBox {

	/**
	 * Editable, without the preview renderer.
	 */
	public FontNameBox() {
		this(true, false);
	}

	public FontNameBox(boolean editable, final boolean preview) {
		setEditable(editable);
		setFontNames(null);
		if (preview) {
			setRenderer(new DefaultListCellRenderer() {
				public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected,
						boolean cellHasFocus) {
					Component c = super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
					// Index -1 is the closed combo's own display, so only the popup rows are drawn
					// in their font, at 12 points.
					if (value != null && index >= 0)
						c.setFont(XFont.createFont(XFont.toWinName(value.toString()), Font.PLAIN, 12f));
					return c;
				}
			});
		}
	}

	/** The names to offer (null: the document fonts and the system fonts); the selection stays. */
	public void setFontNames(String[] names) {
		Object selected = getSelectedItem();
		// Insertion order holds, so the fixed names come before the system families, and a
		// repeated name keeps its first place.
		Set set = new LinkedHashSet();
		if (names == null) {
			String[] inner = { "SimSun", "SimHei", "KaiTi", "FangSong", "Microsoft YaHei", "LiSu", "YouYuan", "NSimSun" };
			for (int i = 0; i < inner.length; i++)
				set.add(XFont.toInnerName(inner[i]));
			names = GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames();
		}
		for (int i = 0; i < names.length; i++)
			set.add(XFont.toInnerName(names[i]));
		setModel(new DefaultComboBoxModel(set.toArray()));
		if (selected != null)
			setSelectedItem(selected);
	}

	/** Puts the fonts the document's text uses at the top of the list. */
	public void setDocument(Document2 doc) {
		ArrayList used = new ArrayList();
		if (doc != null) {
			collectFonts(doc.blocks, used);
			collectFonts(doc.shapes, used);
		}
		// Used fonts come first; current items already in the set keep their earlier place.
		Set set = new LinkedHashSet(used);
		for (int i = 0; i < getItemCount(); i++)
			set.add(getItemAt(i));
		Object selected = getSelectedItem();
		setModel(new DefaultComboBoxModel(set.toArray()));
		if (selected != null)
			setSelectedItem(selected);
	}

	/**
	 * Walks the nodes depth first and recurses into the children of every ContentNode. Each
	 * non-empty TextRun font name is added once, in the order it is first seen.
	 */
	private static void collectFonts(ArrayList nodes, ArrayList used) {
		for (int i = 0; i < nodes.size(); i++) {
			if (nodes.get(i) instanceof TextRun) {
				String name = ((TextRun) nodes.get(i)).fontName;
				if (name != null && name.length() > 0 && !used.contains(name))
					used.add(name);
			}
			if (nodes.get(i) instanceof ContentNode)
				collectFonts(((ContentNode) nodes.get(i)).children, used);
		}
	}
}
