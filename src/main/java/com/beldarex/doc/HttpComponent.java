/*
 * The editor view of an HttpBox, using the icon named "http". Its quick edit opens a text dialog
 * to set the "url" attribute.
 */
package com.beldarex.doc;

import com.hg.swing.DialogUtil;
import com.hg.util.Messages;

/**
 * The view of a web element (HttpBox): the page at its "url". The fast edit asks for the address.
 */
public class HttpComponent extends Shape2 {
	public HttpComponent(Editor context, HttpBox model) {
		super(context, model);
		fastEditable = true;
	}

	public HttpComponent(Editor context, Document2 doc) {
		this(context, new HttpBox(doc));
	}

	protected Shape2 copyModel() {
		return new HttpComponent(context, (HttpBox) model.clone());
	}

	protected String getIconName() {
		return "http";
	}

	/**
	 * A missing url starts the dialog empty. A cancelled dialog returns null and changes nothing,
	 * while an empty answer is stored as an empty url.
	 */
	protected void onFastEdit() {
		Object url = model.getAttribute("url");
		String s = DialogUtil.inputText(context, Messages.get("doc.a.url"), url == null ? "" : url.toString());
		if (s != null) {
			setProperty("url", s);
			repaint();
		}
	}
}
