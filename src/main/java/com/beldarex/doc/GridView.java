/*
 * Edits a TableBox as a sheet of cells keyed by CellKey. Grid mirrors the table's children in a
 * map whose put and remove also change the table, so FormSheet and insertTable only write to the
 * map and then call table.computeGrid and context.changed. SelectionModel holds the selected
 * ranges, and range 0 supplies the corner for inserts.
 */
package com.beldarex.doc;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * A sheet: the cells of a table element (TableBox) by place, with the selected ranges; a cell
 * put into the grid goes into the table.
 */
public class GridView extends Cursors {
	public final TableBox table;
	private final Grid grid;
	private final SelectionModel selectionModel = new SelectionModel();

	public GridView(Editor editor, TableBox table) {
		super(editor);
		this.table = table;
		// table must be set first, because the Grid's map reads table.children while it is built.
		grid = new Grid();
		marquee = new SelectionBox(this, false);
	}

	public Document2 newDocumentModel() {
		return table.document;
	}

	public Grid getGrid() {
		return grid;
	}

	public SelectionModel getSelectionModel() {
		return selectionModel;
	}

	/**
	 * Puts the cells of a table view into the grid from the top-left corner of the first
	 * selected range; the table grows to hold them.
	 */
	public void insertTable(TableView view) {
		CellRange at = selectionModel.getRange(0);
		int row0 = at == null ? 0 : at.row, col0 = at == null ? 0 : at.col;
		for (int r = 0; r < view.cells.length; r++)
			for (int c = 0; c < view.cells[r].length; c++)
				if (view.cells[r][c] != null && view.cells[r][c].parentCell == null)
					grid.cells.put(new CellKey(row0 + r, col0 + c), view.cells[r][c].syncInner());
		table.computeGrid();
		context.changed();
	}

	/** The cells by CellKey; put and remove change the table. */
	public class Grid {
		public final HashMap cells = new HashMap() {
			{
				for (int i = 0; i < table.children.size(); i++) {
					PropertyMap cell = (PropertyMap) table.children.get(i);
					// super.put loads the map without the override, which would remove and re-add
					// the table's own cells.
					super.put(new CellKey(cell.row, cell.column), cell.syncInner());
				}
			}

			public Object put(Object key, Object value) {
				CellKey k = (CellKey) key;
				// Putting a cell at a place first drops the table's old cell there, so one place
				// never holds two cells.
				PropertyMap old = table.getCell(k.row, k.column);
				if (old != null)
					table.children.remove(old);
				// A plain PropertyMap is wrapped in a new TableCell; the table holds the TableCell
				// and the map keeps its inner content.
				TableCell cell = value instanceof TableCell ? (TableCell) value : new TableCell((PropertyMap) value);
				cell.row = cell.syncInner().row = k.row;
				cell.column = cell.syncInner().column = k.column;
				cell.parent = table;
				table.children.add(cell);
				return super.put(key, cell.syncInner());
			}

			public Object remove(Object key) {
				CellKey k = (CellKey) key;
				PropertyMap old = table.getCell(k.row, k.column);
				if (old != null)
					table.children.remove(old);
				return super.remove(key);
			}
		};
	}

	/** The selected ranges of the sheet, by index. */
	public class SelectionModel {
		private final ArrayList ranges = new ArrayList();

		public void setRange(int index, CellRange range) {
			// Pads with nulls: setRange(2, r) on an empty list gives [null, null, r].
			while (ranges.size() <= index)
				ranges.add(null);
			ranges.set(index, range);
		}

		public CellRange getRange(int index) {
			return index < ranges.size() ? (CellRange) ranges.get(index) : null;
		}
	}
}
