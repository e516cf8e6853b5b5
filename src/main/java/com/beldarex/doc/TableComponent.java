/*
 * Shows a compact table one page at a time inside a view of fixed height. getPageStarts splits the
 * body rows into pages that fit the room under the header rows. getCellRect and paintFill use
 * those starts to hide the rows of other pages and lift the current page's rows up under the
 * header. onFastEdit steps page forward, wrapping to the first.
 */
package com.beldarex.doc;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.util.ArrayList;

/**
 * The paged view of a table too high for a page (a compact TableBox): a view of fixed height that
 * shows one page of rows under the header rows. The fast edit turns to the next page.
 */
public class TableComponent extends TableView {
	/** The page shown, from 0. */
	public int page;

	public TableComponent(Editor context, TableBox model) {
		super(context, model);
		fastEditable = true;
	}

	/** The first row of each page, and the end of the last page, for the height of the view. */
	public int[] getPageStarts() {
		// Row heights are in document units, so the room is the view's pixel height less padding,
		// converted back, minus the header's height.
		int headerRows = Math.min(((TableBox) model).headerRows, rows.length);
		int header = 0;
		for (int i = 0; i < headerRows; i++) {
			header += rows[i];
		}
		int room = context.fromPixels(getHeight() - context.getPad() * 2) - header;
		ArrayList starts = new ArrayList();
		// starts always begins at the first body row and ends at rows.length, so page p spans
		// starts[p] up to starts[p+1]; example: one header row, room 100 and body rows 40,40,40
		// give {1, 3, 4}, two pages.
		starts.add(Integer.valueOf(headerRows));
		int used = 0;
		for (int i = headerRows; i < rows.length; i++) {
			// A row taller than the room still gets a page of its own.
			if (used > 0 && used + rows[i] > room) {
				starts.add(Integer.valueOf(i));
				used = 0;
			}
			used += rows[i];
		}
		starts.add(Integer.valueOf(rows.length));
		int[] result = new int[starts.size()];
		for (int i = 0; i < result.length; i++) {
			result[i] = ((Integer) starts.get(i)).intValue();
		}
		return result;
	}

	/** Keeps the height of the view, which shows one page, when the model is shown again. */
	public void updateBounds() {
		int height = getHeight();
		super.updateBounds();
		// A height of 0 means the view has no size yet, so the size from updateBounds is kept.
		if (height > 0) {
			setSize(getWidth(), height);
		}
	}

	/** Rows of other pages have no place in the view; rows of the page move up under the header. */
	public Rectangle getCellRect(int row, int col) {
		Rectangle r = super.getCellRect(row, col);
		int[] starts = getPageStarts();
		// page is clamped to a real page in case the rows have shrunk since it was set.
		int p = Math.max(0, Math.min(page, starts.length - 2));
		if (row < starts[0]) {
			return r;
		} else if (row < starts[p] || row >= starts[p + 1]) {
			return new Rectangle();
		}
		int skipped = 0;
		// The heights of the earlier pages are summed, and the page's rows move up by that amount
		// in pixels.
		for (int i = starts[0]; i < starts[p]; i++) {
			skipped += rows[i];
		}
		r.y -= context.toPixels((double) skipped);
		return r;
	}

	protected void paintFill(Graphics g) {
		int[] starts = getPageStarts();
		// The clamp is stored back, so a page past the end falls to the last page.
		page = Math.max(0, Math.min(page, starts.length - 2));
		Graphics2D g2 = (Graphics2D) g.create(context.getPad(), context.getPad(), getWidth() - context.getPad() * 2 + 1,
				getHeight() - context.getPad() * 2 + 1);
		g2.scale(context.getZoom(), context.getZoom());
		if (model.fillColor != null) {
			g2.setColor(model.fillColor);
			g2.fillRect(0, 0, model.width, model.height);
		}
		DocPrep.paintTable(g2, (TableBox) model, starts[page], starts[page + 1], true);
		g2.dispose();
	}

	protected void onFastEdit() {
		int pages = getPageStarts().length - 1;
		// Modulo wraps from the last page back to the first, and a table without pages stays at
		// page 0.
		page = pages > 0 ? (page + 1) % pages : 0;
		repaint();
	}
}
