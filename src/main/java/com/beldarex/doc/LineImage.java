/*
 * One static popup, built once in the static block, lets the user pick border lines for whichever
 * caller last set listener. Six toggle buttons each stand for one line, and two named preset
 * buttons set them all at once. Every click updates the toggles and then sends getSelected to
 * listener as the action command. select loads a code into the toggles before the popup is shown,
 * and createIcon draws the pictures for all the buttons.
 */
package com.beldarex.doc;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;

import javax.swing.AbstractButton;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JPopupMenu;
import javax.swing.JToggleButton;

/**
 * The shared chooser of an element's border lines. A line code has one digit per line, '1' drawn:
 * left, top, right, bottom, then the diagonals top-left to bottom-right and top-right to
 * bottom-left ("11110000" is the whole box). A pick goes to listener, set by whoever opens it.
 */
public class LineImage {
	public static JPopupMenu chooser;
	public static ActionListener listener;
	/**
	 * Index i is the toggle for digit i of a code, so their order must match the lines table in
	 * createIcon.
	 */
	private static JToggleButton[] sides = new JToggleButton[6];

	static {
		chooser = new JPopupMenu();
		chooser.setLayout(new GridLayout(2, 4));
		ActionListener pick = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Toggle buttons have no name and have already flipped themselves, so only the
				// presets, named by their code, go through select.
				String name = ((AbstractButton) e.getSource()).getName();
				if (name != null)
					select(name);
				if (listener != null)
					listener.actionPerformed(new ActionEvent(e.getSource(), ActionEvent.ACTION_PERFORMED, getSelected()));
			}
		};
		for (int i = 0; i < sides.length; i++) {
			StringBuffer code = new StringBuffer("000000");
			code.setCharAt(i, '1');
			sides[i] = new JToggleButton(createIcon(code.toString()));
			sides[i].addActionListener(pick);
			chooser.add(sides[i]);
		}
		String[] presets = { "111100", "000000" };
		for (int i = 0; i < presets.length; i++) {
			JButton b = new JButton(createIcon(presets[i]));
			b.setName(presets[i]);
			b.addActionListener(pick);
			chooser.add(b);
		}
	}

	/** The code of the lines turned on in the chooser. */
	public static String getSelected() {
		StringBuffer code = new StringBuffer();
		for (int i = 0; i < sides.length; i++)
			code.append(sides[i].isSelected() ? '1' : '0');
		// Six digits from the toggles plus two zeros, eight in all: with only left and top on, the
		// result is "11000000".
		return code.append("00").toString();
	}

	/** Shows the lines of code in the chooser; an empty code is the whole box. */
	public static void select(String code) {
		if (code == null || code.length() == 0)
			code = "11110000";
		for (int i = 0; i < sides.length; i++)
			sides[i].setSelected(i < code.length() && code.charAt(i) == '1');
	}

	/** A 16x16 picture of the lines of code, the others in light grey; "" shows an empty box. */
	public static Icon createIcon(String code) {
		BufferedImage img = new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = img.createGraphics();
		int[][] lines = { { 2, 2, 2, 13 }, { 2, 2, 13, 2 }, { 13, 2, 13, 13 }, { 2, 13, 13, 13 }, { 2, 2, 13, 13 }, { 13, 2, 2, 13 } };
		for (int i = 0; i < lines.length; i++) {
			boolean on = i < code.length() && code.charAt(i) == '1';
			// Diagonals that are off are skipped, while sides that are off are drawn thin and
			// grey, so the box outline always shows.
			if (!on && i > 3)
				continue;
			g.setColor(on ? Color.BLACK : Color.LIGHT_GRAY);
			g.setStroke(new BasicStroke(on ? 2f : 1f));
			g.drawLine(lines[i][0], lines[i][1], lines[i][2], lines[i][3]);
		}
		g.dispose();
		return new ImageIcon(img);
	}
}
