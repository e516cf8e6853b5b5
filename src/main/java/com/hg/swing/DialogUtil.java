package com.hg.swing;

import java.awt.Component;

import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

import com.hg.util.Messages;

/**
 * Modal message and input dialogs.
 */
public class DialogUtil {

	public static void showError(Throwable e) {
		showError(null, e);
	}

	public static void showError(Component parent, Throwable e) {
		String msg = e.getMessage();
		JOptionPane.showMessageDialog(parent, msg != null ? msg : e.toString(), Messages.get("swing.Error"),
				JOptionPane.ERROR_MESSAGE);
	}

	public static void showWarning(Component parent, String message) {
		JOptionPane.showMessageDialog(parent, message, null, JOptionPane.WARNING_MESSAGE);
	}

	public static boolean confirm(Component parent) {
		return JOptionPane.showConfirmDialog(parent, Messages.get("swing.Confirm"), null,
				JOptionPane.OK_CANCEL_OPTION) == JOptionPane.OK_OPTION;
	}

	public static String inputText(Component parent, String title) {
		return inputText(parent, title, "", null);
	}

	public static String inputText(Component parent, String title, String value) {
		return inputText(parent, title, value, null);
	}

	/**
	 * A text, offered with the choices in an editable list when there are any; null when
	 * cancelled.
	 */
	public static String inputText(Component parent, String title, String value, Object[] choices) {
		if (choices == null || choices.length == 0) {
			return (String) JOptionPane.showInputDialog(parent, title, title, JOptionPane.PLAIN_MESSAGE, null, null,
					value);
		}
		JComboBox box = new JComboBox(choices);
		box.setEditable(true);
		box.setSelectedItem(value);
		if (JOptionPane.showConfirmDialog(parent, box, title, JOptionPane.OK_CANCEL_OPTION,
				JOptionPane.PLAIN_MESSAGE) != JOptionPane.OK_OPTION) {
			return null;
		}
		Object v = box.getEditor().getItem();
		return v == null ? "" : v.toString();
	}

	/** A whole number; -1 when cancelled or not a number. */
	public static int inputInt(Component parent, String title, int value) {
		String s = inputText(parent, title, String.valueOf(value));
		try {
			return s == null ? -1 : Integer.parseInt(s.trim());
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	/** The index of the chosen option; -1 when cancelled. */
	public static int select(Component parent, String title, String[] options, int selected) {
		Object v = JOptionPane.showInputDialog(parent, title, title, JOptionPane.PLAIN_MESSAGE, null, options,
				options.length > selected && selected >= 0 ? options[selected] : null);
		for (int i = 0; v != null && i < options.length; i++) {
			if (options[i].equals(v)) {
				return i;
			}
		}
		return -1;
	}

	/** The indexes of the chosen options; null when cancelled. */
	public static int[] selectMultiple(Component parent, String title, String[] options) {
		JList list = new JList(options);
		list.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		if (JOptionPane.showConfirmDialog(parent, new JScrollPane(list), title, JOptionPane.OK_CANCEL_OPTION,
				JOptionPane.PLAIN_MESSAGE) != JOptionPane.OK_OPTION) {
			return null;
		}
		return list.getSelectedIndices();
	}
}
