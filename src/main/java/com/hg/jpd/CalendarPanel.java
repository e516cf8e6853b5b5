/*
 * Shows one month as a seven-column grid. The grid lists weekday names, blanks up to the first
 * day, and one button per day. Every change of date rebuilds the grid through fill, and the month
 * buttons move the Calendar one month at a time.
 */
package com.hg.jpd;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.DateFormatSymbols;
import java.util.Calendar;
import java.util.Date;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

/**
 * A month sheet: previous and next month buttons around the month's name, and a button per
 * day. Picking a day sets the date and tells the listener, if any.
 */
public class CalendarPanel extends JComponent {

	private Calendar calendar = Calendar.getInstance();
	private JLabel title = new JLabel("", SwingConstants.CENTER);
	private JPanel days = new JPanel(new GridLayout(0, 7));
	/**
	 * Package-private and set directly. It receives an ActionEvent with command "date" only when a
	 * day is picked, not when the month changes.
	 */
	ActionListener listener;

	public CalendarPanel() {
		setLayout(new BorderLayout());
		JPanel head = new JPanel(new BorderLayout());
		head.add(monthButton("<", -1), BorderLayout.WEST);
		head.add(title, BorderLayout.CENTER);
		head.add(monthButton(">", 1), BorderLayout.EAST);
		add(head, BorderLayout.NORTH);
		add(days, BorderLayout.CENTER);
		fill();
	}

	private JButton monthButton(String text, final int step) {
		JButton b = new JButton(text);
		b.setMargin(new Insets(0, 4, 0, 4));
		b.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Calendar.add keeps the day within the new month: January 31 plus one month gives
				// the last day of February.
				calendar.add(Calendar.MONTH, step);
				fill();
			}
		});
		return b;
	}

	public void setDate(Date date) {
		calendar.setTime(date);
		fill();
	}

	public Date getDate() {
		return calendar.getTime();
	}

	private void fill() {
		// The whole grid is replaced each time, so fill can run any number of times without
		// stacking buttons.
		days.removeAll();
		// The short weekday array is indexed from Calendar.SUNDAY, which is 1, to SATURDAY, which
		// is 7, so its index 0 is skipped. Weeks always start on Sunday.
		String[] names = new DateFormatSymbols().getShortWeekdays();
		for (int i = Calendar.SUNDAY; i <= Calendar.SATURDAY; i++) {
			days.add(new JLabel(names[i], SwingConstants.CENTER));
		}
		// getMonths is indexed by the 0-based Calendar.MONTH, so January reads index 0.
		title.setText(new DateFormatSymbols().getMonths()[calendar.get(Calendar.MONTH)] + " " + calendar.get(Calendar.YEAR));
		Calendar first = (Calendar) calendar.clone();
		first.set(Calendar.DAY_OF_MONTH, 1);
		// One blank label per weekday before the first: a month starting on Wednesday (DAY_OF_WEEK
		// 4) gets 3 blanks.
		for (int i = Calendar.SUNDAY; i < first.get(Calendar.DAY_OF_WEEK); i++) {
			days.add(new JLabel());
		}
		for (int d = 1; d <= calendar.getActualMaximum(Calendar.DAY_OF_MONTH); d++) {
			final int day = d;
			JButton b = new JButton(String.valueOf(d));
			b.setMargin(new Insets(0, 0, 0, 0));
			// The selected day is shown in red.
			if (d == calendar.get(Calendar.DAY_OF_MONTH)) {
				b.setForeground(Color.RED);
			}
			b.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// The day is set and the grid rebuilt before the listener is told, so getDate
					// already returns the new date when the listener runs.
					calendar.set(Calendar.DAY_OF_MONTH, day);
					fill();
					if (listener != null) {
						listener.actionPerformed(new ActionEvent(CalendarPanel.this, ActionEvent.ACTION_PERFORMED, "date"));
					}
				}
			});
			days.add(b);
		}
		// Components were replaced, so the layout must be redone and repainted.
		revalidate();
		repaint();
	}
}
