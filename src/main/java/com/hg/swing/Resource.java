/*
 * Loads icons once and caches them by name, including composite and missing names, so each name
 * builds its image only on first use. The method is synchronized because the static map is shared
 * by all callers.
 */
package com.hg.swing;

import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.swing.ImageIcon;

/**
 * Icons of the program, read from icons/NAME.png beside this class. A name like "report&run"
 * draws the second icon over the first. A name without a file gives a blank 16x16 icon.
 */
public class Resource {

	private static final Map icons = new HashMap();

	public static synchronized ImageIcon getIcon(String name) {
		ImageIcon icon = (ImageIcon) icons.get(name);
		if (icon == null) {
			// Splits at the first '&', so "a&b&c" draws the composite "b&c" over "a".
			int i = name == null ? -1 : name.indexOf('&');
			if (i >= 0) {
				ImageIcon back = getIcon(name.substring(0, i));
				ImageIcon front = getIcon(name.substring(i + 1));
				// The canvas takes the larger width and the larger height of the two, and both
				// images are drawn from the top-left corner.
				BufferedImage img = new BufferedImage(Math.max(back.getIconWidth(), front.getIconWidth()),
						Math.max(back.getIconHeight(), front.getIconHeight()), BufferedImage.TYPE_INT_ARGB);
				Graphics g = img.getGraphics();
				g.drawImage(back.getImage(), 0, 0, null);
				g.drawImage(front.getImage(), 0, 0, null);
				g.dispose();
				icon = new ImageIcon(img);
			} else {
				// A null name skips the lookup and gets the blank icon.
				URL url = name == null ? null : Resource.class.getResource("icons/" + name + ".png");
				icon = url != null ? new ImageIcon(url)
						: new ImageIcon(new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB));
			}
			// Every result is cached, blank ones included, so a missing file is looked up only
			// once.
			icons.put(name, icon);
		}
		return icon;
	}
}
