/*
 * Shows an extension element in the editor and lets its attributes be edited as text. The icon
 * comes from the ext info whose id equals the element's extType. A fast edit writes the attributes
 * out sorted by key, reads the edited lines back through setProperty, then repaints.
 */
package com.beldarex.doc;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.TreeMap;

/**
 * The view of an extension element (GroupShape), drawn by the ExtEle of its kind and shown with
 * that kind's icon. The fast edit edits the element's own attributes, one "key=value" a line.
 */
public class CurveComponent extends Shape2 {
	public CurveComponent(Editor context, GroupShape model) {
		super(context, model);
		fastEditable = true;
	}

	public CurveComponent(Editor context, Document2 doc) {
		this(context, new GroupShape(doc));
	}

	protected String getIconName() {
		try {
			ArrayList infos = GroupShape.loadExtInfos();
			for (int i = 0; i < infos.size(); i++) {
				ExtInfo info = (ExtInfo) infos.get(i);
				if (info.id.equals(((GroupShape) model).extType)) {
					return info.icon;
				}
			}
		} catch (Exception e) {
		}
		// Reached when no ext info matches extType, or when loading the infos threw, since that
		// exception is swallowed.
		return "extele";
	}

	protected void onFastEdit() {
		StringBuffer sb = new StringBuffer();
		for (Iterator it = new TreeMap(model.attributes).entrySet().iterator(); it.hasNext();) {
			java.util.Map.Entry e = (java.util.Map.Entry) it.next();
			sb.append(e.getKey()).append('=').append(e.getValue()).append('\n');
		}
		String text = new TextEditDialog(context).editText(sb.toString());
		if (text == null) {
			return;
		}
		String[] lines = text.split("\n");
		for (int i = 0; i < lines.length; i++) {
			int k = lines[i].indexOf('=');
			// A line with no '=' or starting with '=' is skipped. The key is trimmed but the value
			// keeps its spaces. Attributes deleted from the text are not removed.
			if (k > 0) {
				setProperty(lines[i].substring(0, k).trim(), lines[i].substring(k + 1));
			}
		}
		repaint();
	}
}
