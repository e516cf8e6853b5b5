/*
 * Holds where XML data comes from: a URL with the base and sub paths used to resolve it. When
 * xmlView is set, it also holds the source of the shown XML data panel.
 */
package com.beldarex.doc;

/**
 * Where a view's XML data comes from: its URL (absolute, or relative to basePath and subPath).
 * The main window's data view (Editor.getEditorView) also says whether the data may be edited,
 * and holds the XML data panel when one is shown.
 */
public class XmlDataView {

	public boolean editable = true;
	public XmlDataView xmlView;

	public String url = "";
	public String basePath = "";
	public String subPath = "";

	public boolean isXData() {
		// True only while an XML data panel's source is attached through xmlView.
		return xmlView != null;
	}

	/** The shown XML data panel's source, else this view. */
	public XmlDataView getDataSource() {
		return xmlView != null ? xmlView : this;
	}
}
