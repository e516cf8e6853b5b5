/*
 * Builds a form of three items, each bound to a property key: a free text field for href, an
 * editable combo of the standard window targets for target, and a fixed post/get choice for
 * method.
 */
package com.beldarex.doc;

import javax.swing.JComboBox;
import javax.swing.JTextField;

import com.hg.swing.FormItem;
import com.hg.swing.FormPanel;
import com.hg.util.Messages;

/**
 * The form of a link action: href, the target window and the method of a form submit.
 */
public class ActionPanel extends FormPanel {
	public ActionPanel() {
		JComboBox target = new JComboBox(new String[] { "", "_self", "_blank", "_parent", "_top" });
		target.setEditable(true);
		JComboBox method = new JComboBox(new String[] { "post", "get" });
		add(new FormItem("href", Messages.get("doc.Href"), new JTextField(), "href"));
		add(new FormItem("target", Messages.get("doc.Target"), target, "target"));
		add(new FormItem("method", Messages.get("doc.Method"), method, "method"));
	}
}
