/*
 * Popup of colour buttons that fills table rows. A button click hides the popup and passes the
 * button's colour, or null for Clear, to fillRows. fillRows finds the table from the caret view,
 * rewrites fillColor on the cells and repaints.
 */
package com.beldarex.doc;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JPopupMenu;

import com.hg.util.Messages;

/**
 * Alternating row colour of the current table: the colour picked fills every second row after
 * the header rows (the others get no fill); "none" clears the rows' fill.
 */
public class ColorPicker extends JPopupMenu implements ActionListener {
	/**
	 * Sixteen colours fill the 5 by 4 grid, and the Clear button takes the next cell.
	 */
	private static final int[] COLORS = { 0xf2f2f2, 0xe6e6e6, 0xdce6f1, 0xc5d9f1, 0xebf1de, 0xd8e4bc, 0xfde9d9, 0xfcd5b4,
			0xe4dfec, 0xccc0da, 0xdaeef3, 0xb7dee8, 0xffffcc, 0xffeb9c, 0xf2dcdb, 0xe6b8b7 };
	private Editor editor;

	public ColorPicker(Editor editor) {
		this.editor = editor;
		setLayout(new GridLayout(5, 4));
		for (int i = 0; i < COLORS.length; i++) {
			JButton b = new JButton();
			b.setBackground(new Color(COLORS[i]));
			b.setPreferredSize(new Dimension(24, 20));
			// The button name holds the colour as a decimal int, which actionPerformed parses
			// back; an empty name stands for Clear.
			b.setName(String.valueOf(COLORS[i]));
			b.addActionListener(this);
			add(b);
		}
		JButton none = new JButton(Messages.get("swing.Clear"));
		none.setName("");
		none.addActionListener(this);
		add(none);
	}

	public void actionPerformed(ActionEvent e) {
		setVisible(false);
		String name = ((JButton) e.getSource()).getName();
		fillRows(name.length() == 0 ? null : new Color(Integer.parseInt(name)));
	}

	/** Colours the rows of the table the caret is in; false when it is in no table. */
	public boolean fillRows(Color color) {
		Cursors view = editor.getCurrentView();
		// A caret inside a cell is lifted one level, to the table that holds it.
		if (!(view instanceof TableView) && view != null && view.getParent() instanceof TableView)
			view = (Cursors) view.getParent();
		if (!(view instanceof TableView))
			return false;
		TableView table = (TableView) view;
		// Header rows are skipped only for a TableBox model; other models colour from row 0.
		int header = table.model instanceof TableBox ? ((TableBox) table.model).headerRows : 0;
		for (int i = header; i < table.cells.length; i++) {
			for (int j = 0; j < table.cells[i].length; j++) {
				TableCell cell = table.cells[i][j];
				// Empty slots and cells covered by a merge (parentCell set) are skipped.
				if (cell != null && cell.parentCell == null) {
					// With one header row, row 1 gives (0)%2 and no fill, and row 2 gives 1 and
					// the colour; a null colour clears every row.
					cell.fillColor = (i - header) % 2 == 1 ? color : null;
					// A place no cell of the model fills joins the model with its colour.
					if (cell.fillColor != null && !table.model.children.contains(cell))
						table.model.children.add(cell);
				}
			}
		}
		table.repaint();
		editor.changed();
		return true;
	}
}
