/*
 * A toggle button that shows or hides an array of other toggle buttons. It listens to its own
 * clicks and to each member's, and every change, a programmatic setSelected included, runs update,
 * which sets each member's visibility and lays out and repaints the parent.
 */
package com.beldarex.doc;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JToggleButton;

import com.hg.swing.Resource;

/**
 * A toolbar button that shows or hides a group of toggle buttons of the same toolbar: selected
 * shows the whole group, unselected keeps only the group's selected button in view when
 * keepSelected is true (the others are hidden).
 */
public class ToggleGroup extends JToggleButton implements ActionListener {
	private JToggleButton[] buttons;
	private boolean keepSelected;

	public ToggleGroup(String text, JToggleButton[] buttons, boolean keepSelected) {
		super(Resource.getIcon("collect"));
		setSelectedIcon(Resource.getIcon("expand"));
		setToolTipText(text);
		this.buttons = buttons;
		this.keepSelected = keepSelected;
		addActionListener(this);
		for (int i = 0; i < buttons.length; i++)
			buttons[i].addActionListener(this);
	}

	public void setSelected(boolean b) {
		super.setSelected(b);
		update();
	}

	public void actionPerformed(ActionEvent e) {
		update();
	}

	/** Shows the buttons when the group is open, else hides them (but the selected one). */
	private void update() {
		// This guards calls made before buttons is assigned.
		if (buttons == null)
			return;
		for (int i = 0; i < buttons.length; i++)
			buttons[i].setVisible(isSelected() || keepSelected && buttons[i].isSelected());
		Component parent = getParent();
		if (parent != null) {
			parent.revalidate();
			parent.repaint();
		}
	}
}
