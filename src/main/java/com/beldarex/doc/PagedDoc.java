/*
 * Gives a PaddedBox view of a sheet by finding the document's first table and wrapping it in a
 * FormSheet, which is built once and cached until the document changes.
 */
package com.beldarex.doc;

/**
 * The page view of a sheet document ("table" view): its first table is the sheet, and a new page
 * is a new empty sheet after a page break.
 */
public class PagedDoc extends PaddedBox {
	private FormSheet sheet;

	public PagedDoc(Editor context, Document2 doc) {
		super(context, doc);
	}

	public void setDocument(Document2 doc) {
		// Cleared first so that the next getSheet searches the new document instead of returning
		// the old sheet.
		sheet = null;
		super.setDocument(doc);
	}

	/** The sheet of the document's first table (a new one when it has none). */
	public FormSheet getSheet() {
		if (sheet == null) {
			TableBox table = null;
			// Only tables that sit directly in a top-level block are found, and both loops stop at
			// the first match in block order.
			for (int i = 0; i < document.blocks.size() && table == null; i++) {
				Block block = (Block) document.blocks.get(i);
				for (int j = 0; j < block.children.size() && table == null; j++)
					if (block.children.get(j) instanceof TableBox)
						table = (TableBox) block.children.get(j);
			}
			// The fallback table is not added to the document's blocks here.
			if (table == null)
				table = new TableBox(document);
			sheet = new FormSheet(context, table);
		}
		return sheet;
	}

	public void addPage() {
		FlowDoc.appendPage(this);
	}
}
