package com.beldarex.doc;

/**
 * An editor of the document's data (the XML data pane).
 */
public interface DataEditable {

	/** Shows the data for editing. */
	void edit();
}
