/*
 * A compact date editor. Typing goes into the text field, while the button opens a popup calendar
 * that starts at the typed date and writes the picked day back in the item's date format. The text
 * doubles as the component's value for the ValueComponent calls, and enabling and fonts are passed
 * on to both children.
 */
package com.hg.jpd;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;

/**
 * Date input: a text field (child 0) holding yyyy-MM-dd and a button (child 1) that drops down a
 * CalendarPanel.
 */
public class DateField extends JComponent implements com.hg.swing.ValueComponent {

	private JTextField text = new JTextField();
	private JButton button = new JButton(Resource.getIcon("date"));

	public DateField() {
		setLayout(new BorderLayout());
		text.setBorder(null);
		text.setOpaque(false);
		button.setBorder(null);
		add(text, BorderLayout.CENTER);
		add(button, BorderLayout.EAST);
		if (button.getIcon() == null) {
			button.setText("...");
		}
		button.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				final JPopupMenu popup = new JPopupMenu();
				final CalendarPanel calendar = new CalendarPanel();
				final SimpleDateFormat format = new SimpleDateFormat(Item.DATE_FORMAT);
				try {
					// An empty or unparsable text opens the calendar at today instead.
					calendar.setDate(format.parse(text.getText()));
				} catch (Exception ex) {
					calendar.setDate(new Date());
				}
				// Picking a day fires this listener, which formats the date back into the field
				// and closes the popup; format, text and popup are the ones captured for this
				// click.
				calendar.listener = new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						text.setText(format.format(calendar.getDate()));
						popup.setVisible(false);
					}
				};
				popup.add(calendar);
				// Drops down directly under the component, at its left edge.
				popup.show(DateField.this, 0, getHeight());
			}
		});
	}

	/**
	 * The item validates and formats the text when it loses focus.
	 */
	public DateField(Item item) {
		this();
		text.addFocusListener(item);
	}

	public void setDateText(String date) {
		text.setText(date);
	}

	public String getDateText() {
		return text.getText();
	}

	public String getText() {
		return getDateText();
	}

	public void setValue(String value) {
		setDateText(value);
	}

	public void setHorizontalAlign(int align) {
		text.setHorizontalAlignment(align);
	}

	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		text.setEnabled(enabled);
		button.setEnabled(enabled);
	}

	public void setFont(java.awt.Font font) {
		super.setFont(font);
		// Field initialisers run after the superclass constructor, so a setFont call made from
		// there would still see text as null.
		if (text != null) {
			text.setFont(font);
		}
	}
}
