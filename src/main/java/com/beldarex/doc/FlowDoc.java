/*
 * A PaddedBox view in which the flow is the editable content. Body exposes the view itself as the
 * content, and Pages.addPage calls appendPage on it. appendPage ends the last paragraph with a
 * page break and adds an empty paragraph.
 */
package com.beldarex.doc;

/**
 * The page view of a text document ("text" view): its content is the flow itself, and a new
 * page is a page break with an empty paragraph after the last one.
 */
public class FlowDoc extends PaddedBox {
	public final Body body = new Body();
	public final Pages pages = new Pages();

	public FlowDoc(Editor context, Document2 doc) {
		super(context, doc);
	}

	/** Elements inserted in the text go into it at the caret. */
	protected boolean allowsEditing() {
		return true;
	}

	/** The view that holds the flowing content. */
	public class Body {
		/**
		 * Refers to the outer view itself, not to a separate content object.
		 */
		public final Cursors content = FlowDoc.this;
	}

	public class Pages {
		public void addPage() {
			appendPage(FlowDoc.this);
		}
	}

	/** Ends the last paragraph with a page break and adds an empty one after it. */
	static void appendPage(PaddedBox view) {
		((ChildLayer) view.paragraphs.get(view.paragraphs.size() - 1)).setPageBreak(true);
		// paragraphs must hold at least one paragraph, since the last one is read before this. The
		// new paragraph gets one empty TextStyle item.
		ChildLayer page = new ChildLayer(view.context, view.document);
		page.items.add(new TextStyle(page));
		view.paragraphs.add(page);
		// Layout is redone before the editor is told of the change, so listeners see the new page.
		view.relayout();
		view.context.changed();
	}
}
