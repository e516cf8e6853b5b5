/*
 * Builds a popup of image filter items when constructed: first a no-filter item, then the fixed
 * FILTERS, then each XImgFilter in ImageFilters2.filters at that moment. Each item keeps the
 * filter id as its component name, apart from its text, and reports picks to the one listener
 * passed in.
 */
package com.beldarex.doc;

import java.awt.event.ActionListener;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

import com.hg.util.Messages;
import com.hg.xdoc.XImgFilter;

/**
 * The menu of image filters: one item a filter, named by the filter's id (the first, "", is no
 * filter); a pick goes to the listener.
 */
public class MenuItemHandler extends JPopupMenu {
	/** The filters of ImageFilters2 and of ImageFilters, as ImageFilters2.applyFilter takes them. */
	public static final String[] FILTERS = { "gray", "bin", "edge", "transparent", "gradual", "alpha", "rotate", "shear",
			"3d", "scale", "replace", "fliph", "flipv", "fliphv", "mirror", "perspective", "twirl", "ripple", "circle",
			"contrast", "invert", "glow", "light", "glint", "shadow", "blur", "sharpen", "emboss", "kaleidoscope",
			"feedback", "chrome", "weave", "crystallize", "oil", "dissolve", "quantize" };

	public MenuItemHandler(ActionListener listener) {
		add(listener, "", Messages.get("doc.NoFilter"));
		for (int i = 0; i < FILTERS.length; i++)
			add(listener, FILTERS[i], FILTERS[i]);
		for (int i = 0; i < ImageFilters2.filters.size(); i++) {
			String name = ((XImgFilter) ImageFilters2.filters.get(i)).getName();
			add(listener, name, name);
		}
	}

	private void add(ActionListener listener, String name, String text) {
		// Fixed filters show their id as the label; only the no-filter item shows a message.
		JMenuItem item = add(new JMenuItem(text));
		item.setName(name);
		item.addActionListener(listener);
	}
}
