package com.hg.swing;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * A value field with an edit button. The button calls onButton, which subclasses fill in; a
 * changed value is announced as the bound property "value".
 */
public abstract class BaseAction extends JComponent implements ActionListener, ValueComponent {

	public JTextField textField = new JTextField();
	public JButton iconButton;
	private String announced;

	public BaseAction() {
		setLayout(new BorderLayout());
		// Values may span lines (a link's "href\ntarget\nmethod", option lists): keep the breaks.
		textField.getDocument().putProperty("filterNewlines", Boolean.FALSE);
		iconButton = new JButton(Resource.getIcon(getActionName()));
		iconButton.setMargin(new Insets(0, 2, 0, 2));
		iconButton.addActionListener(this);
		textField.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				notifyChanged();
			}
		});
		textField.addFocusListener(new FocusAdapter() {
			public void focusLost(FocusEvent e) {
				notifyChanged();
			}
		});
		add(textField, BorderLayout.CENTER);
		add(iconButton, BorderLayout.EAST);
	}

	public BaseAction(Object value) {
		this();
		textField.setText(value == null ? "" : value.toString());
		announced = getValue();
	}

	/** The icon name of the edit button. */
	protected String getActionName() {
		return "edit";
	}

	/** Runs when the edit button is pressed. */
	protected void onButton() {
	}

	public void actionPerformed(ActionEvent e) {
		onButton();
	}

	public String getValue() {
		return textField.getText();
	}

	public String getText() {
		return getValue();
	}

	public void setValue(String value) {
		textField.setText(value);
		notifyChanged();
	}

	/** Announces the value if it changed since the last announcement. */
	public void notifyChanged() {
		String old = announced;
		announced = getValue();
		firePropertyChange("value", old, announced);
	}

	/** The window holding this field. */
	public Component getOwner() {
		return SwingUtilities.getWindowAncestor(this);
	}
}
