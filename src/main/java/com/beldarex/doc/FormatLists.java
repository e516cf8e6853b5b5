/*
 * Keeps the format choices as small string tables, built fresh on each call; fonts() flattens the
 * number, date and string tables into one editable combo. Each row's first entry is the format
 * value, and its last entry is the text shown, which for a one-entry row is the format again.
 */
package com.beldarex.doc;

import com.hg.swing.ComboItem;
import com.hg.swing.RenderComboBox;
import com.hg.util.Messages;

/**
 * The text formats the text bar offers: rows of {format, label}; a row without a label shows the
 * format itself. Number formats start with "n:", date formats with "d:" (as the form fields'
 * "d:yyyy年MM月dd日"); "dict:" is a dictionary of codes and texts, chosen in DictionaryPicker.
 */
public class FormatLists {

	public static String[][] numbers() {
		return new String[][] { { "n:0" }, { "n:0.00" }, { "n:#,##0" }, { "n:#,##0.00" }, { "n:0%" }, { "n:0.00%" },
				{ "n:\u00a5#,##0.00" }, { "n:$#,##0.00" }, { "n:0.00E0" } };
	}

	public static String[][] dates() {
		return new String[][] { { "d:yyyy-MM-dd" }, { "d:yyyy/MM/dd" }, { "d:yyyy\u5e74MM\u6708dd\u65e5" },
				{ "d:yyyy-MM-dd HH:mm" }, { "d:yyyy-MM-dd HH:mm:ss" }, { "d:HH:mm" }, { "d:HH:mm:ss" }, { "d:MM/dd/yyyy" },
				{ "d:dd/MM/yyyy" } };
	}

	public static String[][] strings() {
		return new String[][] { { "dict:", Messages.get("doc.FormatDict") } };
	}

	/** A combo of every format (number, date and string), as ComboItems; any other text can be set. */
	public static RenderComboBox fonts() {
		RenderComboBox box = new RenderComboBox();
		box.setEditable(true);
		// An empty first item lets the format be cleared.
		box.addItem(new ComboItem("", ""));
		String[][][] groups = { numbers(), dates(), strings() };
		for (int i = 0; i < groups.length; i++)
			for (int j = 0; j < groups[i].length; j++)
				box.addItem(new ComboItem(groups[i][j][groups[i][j].length - 1], groups[i][j][0]));
		return box;
	}
}
