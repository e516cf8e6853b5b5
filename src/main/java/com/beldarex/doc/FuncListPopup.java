/*
 * Offers completions at the caret. entries picks the list for a prefix, and show rebuilds the menu
 * from that list each time. Each item inserts its text into the invoking Cursors view and gives
 * that view the focus back.
 */
package com.beldarex.doc;

import com.hg.sql.FunctionRegistry;

import java.awt.Component;
import java.util.ArrayList;
import java.util.Collections;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

/**
 * The completion list at the caret: the document's parameters after "${", the page values
 * after "$[", and the functions on Ctrl+1 or after a "." inside an expression. The chosen entry
 * is typed into the view.
 */
public class FuncListPopup extends JPopupMenu {
	public static final String[] PAGE_VALUES = { "page", "pages", "heading" };
	private final Editor editor;

	public FuncListPopup(Editor editor) {
		this.editor = editor;
	}

	/** The entries offered for prefix, each with the text it types. */
	ArrayList entries(String prefix) {
		ArrayList list = new ArrayList();
		// The exact prefixes are tested first, so "${" alone lists parameter keys rather than
		// functions.
		if (prefix.equals("${")) {
			Document2 doc = editor.getDocument();
			for (int i = 0; i < doc.params.size(); i++)
				list.add(((OptionItem) doc.params.get(i)).key);
		} else if (prefix.equals("[")) {
			for (int i = 0; i < PAGE_VALUES.length; i++)
				list.add(PAGE_VALUES[i]);
		} else if (prefix.equals("__FUNC_LIST__") || inExpression(prefix)) {
			// Function names are sorted, and each gets "()" appended.
			ArrayList names = new ArrayList(FunctionRegistry.funcClasses.keySet());
			Collections.sort(names);
			for (int i = 0; i < names.size(); i++)
				list.add(names.get(i) + "()");
		}
		return list;
	}

	/** True when the text ends inside an unclosed "${" or "$[" expression. */
	private static boolean inExpression(String text) {
		// The later of the two openers counts. In "${a}$[b" the "$[" at 4 is open, since no '}' or
		// ']' follows it; in "${a}.x" the '}' closes the opener and the result is false.
		int open = Math.max(text.lastIndexOf("${"), text.lastIndexOf("$["));
		return open >= 0 && text.indexOf('}', open) < 0 && text.indexOf(']', open) < 0;
	}

	public void show(final Component invoker, String prefix, int x, int y) {
		// Items from an earlier show are dropped.
		removeAll();
		ArrayList list = entries(prefix);
		for (int i = 0; i < list.size(); i++) {
			final String text = (String) list.get(i);
			JMenuItem item = add(new JMenuItem(text));
			item.addActionListener(e -> {
				if (invoker instanceof Cursors) {
					((Cursors) invoker).insertText(text);
					invoker.requestFocus();
				}
			});
		}
		// No menu appears when nothing matches or the invoker is off screen.
		if (list.size() > 0 && invoker.isShowing())
			super.show(invoker, x, y);
	}
}
