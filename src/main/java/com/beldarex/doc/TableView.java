/*
 * Editor view of a table that keeps a grid of TableCells in step with the model's children, with
 * row and column sizes from DocPrep.tableGrid. buildGrid rebuilds that grid from the model through
 * buildFrom, refresh or the last endUpdate. It replaces model children with TableCells and fills
 * gaps with cells that join the model only once they get content. Clicks set selectedCells, while
 * typing, double clicks and drops open a CellView over one cell. stopEditing or syncModel copy the
 * edit back. Merged cells are tracked by parentCell on the places they cover.
 */
package com.beldarex.doc;

import com.hg.util.HgException;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;

import javax.swing.SwingUtilities;

/**
 * The view of a table element (TableBox): its cells by row and column. A click selects a cell
 * (Shift extends the selection), a double click edits it in a CellView, and stopEditing puts the
 * edited text into the cell.
 */
public class TableView extends Shape2 {
	/**
	 * The cells by row and column. A place no cell fills holds an empty cell that is not yet in the
	 * model; a place a merged cell covers holds a cell whose parentCell is that merged cell.
	 */
	public TableCell[][] cells;
	/** Row heights and column widths in document units. */
	public int[] rows;
	public int[] columns;
	/** The selected cells (col, row, width, height), or null. */
	protected CellRange selectedCells;
	/** The cell being edited, or null. */
	protected CellView editing;
	/**
	 * Nesting count of beginUpdate calls; refresh runs only when it falls back to zero.
	 */
	private int updateDepth;

	public TableView(Editor context, TableBox model) {
		super(context, model);
	}

	/** The cells are not paragraphs of the view: syncModel leaves them as they are. */
	protected boolean hasChildren() {
		return false;
	}

	public void buildFrom(PropertyMap model) {
		super.buildFrom(model);
		buildGrid();
		updateBounds();
	}

	/**
	 * Makes every cell of the model a TableCell, lays the table out and puts the cells in the grid.
	 */
	protected void buildGrid() {
		TableBox table = (TableBox) model;
		for (int i = 0; i < table.children.size(); i++) {
			Object child = table.children.get(i);
			// Only elements that are not yet TableCells are converted, so running buildGrid again
			// leaves existing cells in place.
			if (child instanceof PropertyMap && !(child instanceof TableCell)) {
				PropertyMap p = (PropertyMap) child;
				TableCell cell;
				// A cell element becomes a TableCell built from its map, which takes over its
				// children and becomes their parent.
				if (p.type.equals("cell")) {
					cell = new TableCell(p.document, p.toMap());
					cell.children.addAll(p.children);
					for (int j = 0; j < cell.children.size(); j++) {
						((ContentNode) cell.children.get(j)).parent = cell;
					}
				} else {
					// Another element in a cell becomes the cell's inner element.
					cell = new TableCell(p);
				}
				cell.row = p.row;
				cell.column = p.column;
				cell.rowSpan = p.rowSpan;
				cell.colSpan = p.colSpan;
				cell.parent = table;
				// The new cell replaces the original at the same index, keeping the children's
				// order.
				table.children.set(i, cell);
			}
		}
		// grid[0] holds the column widths and grid[1] the row heights.
		int[][] grid = DocPrep.tableGrid(table);
		table.prepare();
		columns = grid[0];
		rows = grid[1];
		cells = new TableCell[rows.length][columns.length];
		for (int i = 0; i < table.children.size(); i++) {
			TableCell cell = (TableCell) table.children.get(i);
			// Cells outside the grid stay out of cells; parentCell is cleared so fillGrid can mark
			// the merges anew.
			if (cell.row >= 0 && cell.column >= 0 && cell.row < rows.length && cell.column < columns.length) {
				cell.parentCell = null;
				cells[cell.row][cell.column] = cell;
			}
		}
		fillGrid();
	}

	/** Fills the empty places of the grid and marks the places merged cells cover. */
	private void fillGrid() {
		for (int r = 0; r < cells.length; r++) {
			for (int c = 0; c < cells[r].length; c++) {
				if (cells[r][c] == null) {
					// Gap cells name the model as parent but are not in its children; keepEdit or
					// insertCellComponent add them once they hold content.
					TableCell cell = new TableCell(model.document);
					cell.row = r;
					cell.column = c;
					cell.parent = model;
					cells[r][c] = cell;
				}
			}
		}
		for (int r = 0; r < cells.length; r++) {
			for (int c = 0; c < cells[r].length; c++) {
				TableCell cell = cells[r][c];
				// Covered places are skipped, so a cell inside a merge never marks others.
				if (cell.parentCell != null) {
					continue;
				}
				// Example: a cell at 0,0 with rowSpan 2 and colSpan 2 marks 0,1, 1,0 and 1,1;
				// spans are cut at the grid's edge.
				for (int i = r; i < r + cell.rowSpan && i < cells.length; i++) {
					for (int j = c; j < c + cell.colSpan && j < cells[i].length; j++) {
						if (i > r || j > c) {
							cells[i][j].parentCell = cell;
						}
					}
				}
			}
		}
	}

	/** The bounds of the cell at row, col (over the places it spans) in the view's pixels. */
	public Rectangle getCellRect(int row, int col) {
		Rectangle r = TableBox.getCellBounds(rows, columns, cells, row, col);
		// Start and end are converted separately and the size is their difference, so neighbouring
		// cells meet without gaps or overlaps from rounding.
		int x = context.toPixels((double) r.x), y = context.toPixels((double) r.y);
		return new Rectangle(context.getPad() + x, context.getPad() + y, context.toPixels((double) (r.x + r.width)) - x,
				context.toPixels((double) (r.y + r.height)) - y);
	}

	/** The row and column of the cell at a point of the view, or null. */
	public Point getCellAt(Point p) {
		for (int r = 0; r < cells.length; r++) {
			for (int c = 0; c < cells[r].length; c++) {
				// Only places that start a cell are tested, and a merged cell's rectangle covers
				// its span, so a point in a merge gives its top-left place.
				if (cells[r][c].parentCell == null && getCellRect(r, c).contains(p)) {
					return new Point(c, r);
				}
			}
		}
		return null;
	}

	public void setRowCount(int count) {
		// New rows get height 24 (new columns 96 in setColumnCount), the model's size list is
		// rewritten to match, and fillGrid fills the new places.
		rows = resize(rows, count, 24);
		cells = resizeRows(cells, count);
		((TableBox) model).rowHeights = join(rows);
		fillGrid();
	}

	public void setColumnCount(int count) {
		columns = resize(columns, count, 96);
		for (int r = 0; r < cells.length; r++) {
			TableCell[] row = new TableCell[count];
			// Shrinking keeps the first count cells of each row; growing leaves nulls for
			// fillGrid.
			System.arraycopy(cells[r], 0, row, 0, Math.min(count, cells[r].length));
			cells[r] = row;
		}
		((TableBox) model).colWidths = join(columns);
		fillGrid();
	}

	private static int[] resize(int[] sizes, int count, int size) {
		int[] result = new int[count];
		for (int i = 0; i < count; i++) {
			result[i] = i < sizes.length ? sizes[i] : size;
		}
		return result;
	}

	private TableCell[][] resizeRows(TableCell[][] grid, int count) {
		// Kept rows are shared, not copied, and new rows start as nulls.
		TableCell[][] result = new TableCell[count][columns.length];
		for (int r = 0; r < count && r < grid.length; r++) {
			result[r] = grid[r];
		}
		return result;
	}

	private static String join(int[] sizes) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < sizes.length; i++) {
			sb.append(i > 0 ? "," : "").append(sizes[i]);
		}
		return sb.toString();
	}

	/** Changes made to the model between beginUpdate and the last endUpdate are shown at its end. */
	public void beginUpdate() {
		updateDepth++;
	}

	public void endUpdate() {
		// An extra endUpdate resets the count to zero instead of letting it go negative.
		if (--updateDepth <= 0) {
			updateDepth = 0;
			refresh();
		}
	}

	/** Shows the model again: its layout, grid and size. */
	public void refresh() {
		buildGrid();
		updateBounds();
		repaint();
	}

	public boolean hasSelectedItems() {
		return selectedCells != null;
	}

	/** Starts editing the cell at row, col in a CellView over it. */
	public void startEditing(int row, int col) {
		// Any edit in progress is stored first, and that refreshes the grid before the new cell is
		// looked up.
		stopEditing();
		TableCell cell = cells[row][col];
		// A covered place opens its merged cell instead.
		if (cell.parentCell != null) {
			cell = cell.parentCell;
			row = cell.row;
			col = cell.column;
		}
		selectedCells = new CellRange(col, row, cell.colSpan, cell.rowSpan);
		editing = new CellView(context, cell);
		Rectangle r = getCellRect(row, col);
		int pad = context.getPad();
		// The CellView is widened by the pad on each side, the same pad getCellRect adds.
		editing.setBounds(r.x - pad, r.y - pad, r.width + pad * 2, r.height + pad * 2);
		add(editing);
		editing.requestFocus();
		repaint();
	}

	/** Puts the text of the cell being edited into its cell, which joins the model if it was empty. */
	public void stopEditing() {
		if (editing == null) {
			return;
		}
		CellView view = editing;
		// keepEdit runs while editing is still set because it reads it; the view is removed
		// afterwards.
		keepEdit();
		editing = null;
		remove(view);
		refresh();
	}

	/** Puts the text of the cell being edited into its cell, which joins the model if it was empty. */
	private void keepEdit() {
		editing.syncModel();
		PropertyMap cell = editing.model;
		// An empty cell joins the model only once it has content, so opening and closing an empty
		// place adds nothing.
		if (!model.children.contains(cell) && !PropertyMap.isBlank(cell)) {
			cell.parent = model;
			model.children.add(cell);
		}
	}

	/** A copy with copies of the cells. */
	protected Shape2 copyModel() {
		try {
			// syncModel stores any open edit first, so the copy includes it; if copying fails, the
			// inherited copy is used.
			return create(context, (PropertyMap) ContentNode.copyNode(model.document, syncModel()));
		} catch (HgException e) {
			return super.copyModel();
		}
	}

	public ContentNode syncModel() {
		// The edit goes on: Editor.changed syncs the document after each key typed in the cell.
		if (editing != null)
			keepEdit();
		return super.syncModel();
	}

	/** Puts an input field of the type into each selected cell. */
	public void insertCellComponent(String type) {
		if (selectedCells == null) {
			return;
		}
		for (int r = selectedCells.row; r < selectedCells.row + selectedCells.height && r < cells.length; r++) {
			for (int c = selectedCells.col; c < selectedCells.col + selectedCells.width && c < cells[r].length; c++) {
				TableCell cell = cells[r][c];
				// Covered places get no input; their merged cell gets one at its own place.
				if (cell.parentCell != null) {
					continue;
				}
				InputElement input = new InputElement(model.document);
				input.inputType = type;
				cell.setInner(input);
				// A gap cell joins the model here because it now holds an input.
				if (!model.children.contains(cell)) {
					cell.parent = model;
					model.children.add(cell);
				}
			}
		}
		refresh();
	}

	protected void onPointerAt(int x, int y, MouseEvent e) {
		super.onPointerAt(x, y, e);
		Point p = getCellAt(new Point(x, y));
		if (p == null) {
			return;
		}
		TableCell cell = cells[p.y][p.x];
		// Shift grows the selection to the smallest range holding the old one and the clicked cell
		// with its spans; example: a 1 by 1 selection at 0,0 and a Shift-click on column 2, row 1
		// give col 0, row 0, width 3, height 2.
		if (e.isShiftDown() && selectedCells != null) {
			int col = Math.min(selectedCells.col, p.x), row = Math.min(selectedCells.row, p.y);
			selectedCells = new CellRange(col, row, Math.max(selectedCells.col + selectedCells.width, p.x + cell.colSpan) - col,
					Math.max(selectedCells.row + selectedCells.height, p.y + cell.rowSpan) - row);
		} else {
			selectedCells = new CellRange(p.x, p.y, cell.colSpan, cell.rowSpan);
		}
		repaint();
	}

	/** A key typed on a selected cell starts editing the cell and goes into it. */
	protected void onKeyTyped(KeyEvent e) {
		if (selectedCells == null) {
			super.onKeyTyped(e);
			return;
		}
		startEditing(selectedCells.row, selectedCells.col);
		// The key is passed on to the new CellView, so it is the first edit in the cell.
		editing.onKeyTyped(e);
	}

	/** A drop on a cell goes into the cell, at the drop point. */
	public void drop(DropTargetDropEvent e) {
		Point p = getCellAt(e.getLocation());
		if (p == null) {
			super.drop(e);
			return;
		}
		// The drop is handled here, so the inherited drop state is cleared and the drop is
		// accepted as a copy.
		dropping = false;
		e.acceptDrop(DnDConstants.ACTION_COPY);
		startEditing(p.y, p.x);
		// The drop point is converted to the CellView's coordinates to place the caret and the
		// pasted content.
		Point at = SwingUtilities.convertPoint(this, e.getLocation(), editing);
		editing.caret = editing.getCaretAt(at);
		editing.pasteTransferable(e.getTransferable(), at);
		e.dropComplete(true);
	}

	protected void onDoubleClick(MouseEvent e) {
		Point p = getCellAt(e.getPoint());
		if (p != null) {
			startEditing(p.y, p.x);
		} else {
			super.onDoubleClick(e);
		}
	}

	protected void paintBody(Graphics g) {
		super.paintBody(g);
		if (selectedCells != null && rows.length > 0 && columns.length > 0) {
			// The selection is clamped to the grid, since rows or columns may have been removed
			// after selecting.
			int row = Math.min(selectedCells.row, rows.length - 1), col = Math.min(selectedCells.col, columns.length - 1);
			Rectangle r = getCellRect(row, col);
			Rectangle last = getCellRect(Math.min(rows.length - 1, row + selectedCells.height - 1),
					Math.min(columns.length - 1, col + selectedCells.width - 1));
			// r grows to the far corner of the last cell, so the shade covers the whole range.
			r.add(new Point(last.x + last.width, last.y + last.height));
			Graphics2D g2 = (Graphics2D) g;
			// Translucent blue with alpha 48, so the cell content stays visible.
			g2.setColor(new Color(0, 96, 255, 48));
			g2.fill(r);
		}
	}
}
