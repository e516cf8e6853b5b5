/*
 * Action that opens the editing panel for whatever PropertyPanel has selected. It takes the panel
 * from the editor by number and tests the selection's class in a fixed order. A table cell is
 * handled according to the current view: a TableView shows the cell between updates and then
 * refreshes, while a GridView builds a throwaway one-column table around the cell, edits it, and
 * inserts that table into the grid.
 */
package com.beldarex.doc;

import com.hg.swing.BaseAction;

import java.awt.event.ActionEvent;

class MoreEditor extends BaseAction {
      
      MoreEditor(PropertyPanel panel, Object object)
      {
        super(object);
        outer = panel;
      }
      
      /**
       * Opens the panel matching the selection type: 4 for cells, 7 for tables, 0 for blocks and
       * sections. Other selections do nothing.
       */
      public void actionPerformed(ActionEvent e)
      {	
        // An existing CellView is passed straight to panel 4.
        if( outer.selected instanceof CellView )
        {
          outer.editor.getPanel( 4 ).show( 
              (CellView) outer.selected );
        } else
        if (outer.selected instanceof TableCell)
        {
          // A TableCell whose current view is neither a TableView nor a GridView opens nothing.
          if (outer.editor.getCurrentView() instanceof TableView)
          {
            TableView tv = (TableView) outer.editor.getCurrentView();
            // The cell panel runs between beginUpdate and endUpdate, and the view is refreshed
            // afterwards.
            tv.beginUpdate();
            outer.editor.getPanel( 4 ).show( 
                new CellView( outer.editor, (TableCell) outer.selected ) );
            tv.endUpdate();
            outer.editor.refreshView( (Cursors) tv );
          } else
          if (outer.editor.getCurrentView() instanceof GridView)
          {
            // In a grid view the cell is wrapped in a new two-row, one-column table at row 1,
            // column 0, edited in the cell panel, then inserted into the grid.
            GridView fe =
                (GridView) outer.editor.getCurrentView();
            TableCell sel = (TableCell) outer.selected;
            TableBox table = new TableBox( outer.editor.getRootView().getDocument() );
            table.flags = 26;
            TableView tv =
                new TableView(outer.editor, table);
            tv.setRowCount(2);
            tv.setColumnCount(1);
            // The cell's grid position, saved before row and column are overwritten for the
            // temporary table.
            int sx = sel.row;
            int sy = sel.column;
            sel.row = 1;
            sel.column = 0;
            tv.cells[ 1][ 0] = sel;
            sel.row = 1;
            sel.column = 0;
            CellView c = new CellView( outer.editor, sel );
            // The CellView is added to the temporary table, so the panel edits it in that table.
            tv.add( c );
            outer.editor.getPanel( 4 ).show( c );
            // Inserts above the cell's row when there is one. Afterwards the selection moves to
            // the original row, or to row 1 when the cell was in row 0.
            if( sx > 0 )
              fe.getSelectionModel().setRange( 0, new CellRange( sx-1, sy, 1, 1 ));
            // For a cell at row 3, column 2, the range is set to row 2 before the insert and to
            // row 3 after it; for a cell at row 0, only the later range, row 1, is set.
            fe.insertTable( tv );
            if( sx > 0 )
              fe.getSelectionModel().setRange( 0, new CellRange( sx, sy, 1, 1 ));
            else
              fe.getSelectionModel().setRange( 0, new CellRange( sx+1, sy, 1, 1 ));
            fe.repaint();
          }

        } else
        if( outer.selected instanceof TableView )
        {
          outer.editor.getPanel( 7 ).show( (Shape2) outer.selected );
        } else
        if( outer.selected instanceof BlockComponent )
        {
          outer.editor.getPanel( 0 ).show( (Shape2) outer.selected );
        } else
        if( outer.selected instanceof SectionItem )
        {
          outer.editor.getPanel( 0 ).show( (SectionItem) outer.selected );
        }
      }
      
      final PropertyPanel outer;
    }
