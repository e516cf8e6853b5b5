package com.hg.swing;

import java.awt.GridLayout;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;

/**
 * A choice among options given one a line, as "code,label" or just "label" (then the label is
 * the code). Mode 1 is a combo, 2 radio buttons, 3 check boxes (the value is the checked codes
 * joined by commas), 4 a list.
 */
public class ChoiceField extends JComponent implements ValueComponent {

	private int mode;
	private List codes = new ArrayList();
	private List labels = new ArrayList();
	private JComboBox combo;
	private JList list;
	private AbstractButton[] buttons;

	public ChoiceField(int mode, String options) {
		this.mode = mode;
		String[] lines = options == null ? new String[0] : options.split("\n");
		for (int i = 0; i < lines.length; i++) {
			int c = lines[i].indexOf(',');
			codes.add(c >= 0 ? lines[i].substring(0, c) : lines[i]);
			labels.add(c >= 0 ? lines[i].substring(c + 1) : lines[i]);
		}
		setLayout(new GridLayout(mode == 2 || mode == 3 ? 0 : 1, 1));
		if (mode == 1) {
			combo = new JComboBox(labels.toArray());
			add(combo);
		} else if (mode == 4) {
			list = new JList(labels.toArray());
			add(new JScrollPane(list));
		} else {
			ButtonGroup group = new ButtonGroup();
			buttons = new AbstractButton[labels.size()];
			for (int i = 0; i < buttons.length; i++) {
				buttons[i] = mode == 2 ? new JRadioButton((String) labels.get(i)) : new JCheckBox((String) labels.get(i));
				if (mode == 2) {
					group.add(buttons[i]);
				}
				add(buttons[i]);
			}
		}
	}

	/** The chosen code(s); "" when nothing is chosen. */
	public String getText() {
		if (combo != null || list != null) {
			int i = combo != null ? combo.getSelectedIndex() : list.getSelectedIndex();
			return i >= 0 ? (String) codes.get(i) : "";
		}
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < buttons.length; i++) {
			if (buttons[i].isSelected()) {
				sb.append(sb.length() > 0 ? "," : "").append(codes.get(i));
			}
		}
		return sb.toString();
	}

	public void setValue(String value) {
		List chosen = Arrays.asList((value == null ? "" : value).split(mode == 3 ? "," : "\n"));
		for (int i = 0; i < codes.size(); i++) {
			boolean on = chosen.contains(codes.get(i));
			if (combo != null && on) {
				combo.setSelectedIndex(i);
			} else if (list != null && on) {
				list.setSelectedIndex(i);
			} else if (buttons != null) {
				buttons[i].setSelected(on);
			}
		}
	}
}
