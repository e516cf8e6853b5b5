/*
 * Check box that shows or hides sibling components by name. Each toggle swaps its icon and makes
 * every sibling named after a target, or "label__" plus a target, visible exactly while the box is
 * selected.
 */
package com.hg.swing;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JCheckBox;

/**
 * A checbox that will expand/collapse hidden components.
 */
public class ExpandCheckBox extends JCheckBox implements ActionListener {
	
	private String[] targetNames;
	
	public ExpandCheckBox(String text, String[] targetNames) {
		super(text, Resource.getIcon("expand"), true);
		this.targetNames = targetNames;
		
		setBorderPainted(true);
		setBorder(new JButton().getBorder());
		addActionListener(this);
	}
	
	private void updateVisibility() {
		setIcon(Resource.getIcon(isSelected() ? "expand" : "collect"));
		// The box must already be in a container. Unnamed siblings are skipped, and targets
		// {"host"} toggle both "host" and "label__host".
		Component[] components = getParent().getComponents();
		for (int i=0; i<components.length; i++) 
			for (int j=0; j<targetNames.length; j++) 
				if (components[i].getName() != null && 
						(components[i].getName().equals(targetNames[j]) || 
								components[i].getName().equals("label__" + targetNames[j])))
					components[i].setVisible(isSelected());
	}

	public void actionPerformed(ActionEvent e) {
		updateVisibility();
	}
}
