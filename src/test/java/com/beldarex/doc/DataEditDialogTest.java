/*
 * Drives the data editor dialog through its toolbar actions and checks both the grid and the
 * RowSet and CSV text it hands back. The grid keeps field names in row 0, so data row n is table
 * row n + 1. Each test opens the modal dialog on a thread of its own and works on the grid on the
 * event thread. It then closes the dialog with OK, Cancel or dispose, and joins that thread before
 * reading the results.
 */
package com.beldarex.doc;

import static com.hg.swing.SwingTestUtil.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.AbstractButton;
import javax.swing.JTable;

import org.junit.jupiter.api.Test;

import com.hg.data.Field;
import com.hg.data.Row;
import com.hg.data.RowSet;
import com.hg.util.Messages;
import com.hg.util.RowSetUtil;

class DataEditDialogTest {

	private DataEditDialog dialog;
	private JTable t;

	/** Opens the modal editor on data on the event thread, as a caller would; the test goes on meanwhile. */
	private Thread open(final RowSet data) throws Exception {
		onEdt(() -> dialog = new DataEditDialog(null));
		t = dialog.table;
		// showData does not return while the modal dialog is open. It therefore runs on its own
		// thread, and a later join waits for the dialog to close.
		Thread th = new Thread(() -> {
			try {
				onEdt(() -> dialog.showData(data));
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		th.start();
		// Waits at most 200 × 50 ms, that is 10 s, for the dialog to appear.
		for (int i = 0; i < 200 && !dialog.isShowing(); i++)
			Thread.sleep(50);
		assertTrue(dialog.isShowing());
		return th;
	}

	private void click(Class<?> action) {
		// Buttons are matched by the class of their action, not by label, and the first match is
		// clicked.
		for (Component c : dialog.getToolBar().toolBar.getComponents())
			if (c instanceof AbstractButton && action.isInstance(((AbstractButton) c).getAction())) {
				((AbstractButton) c).doClick();
				return;
			}
		fail("no button for " + action);
	}

	private void select(int r1, int c1, int r2, int c2) {
		t.changeSelection(r1, c1, false, false);
		// The second call extends from the first, selecting the rectangle between the two cells.
		t.changeSelection(r2, c2, false, true);
	}

	@Test
	void editsTheGridAndOkHandsBackTheRowSet() throws Exception {
		RowSet data = new RowSet(new ArrayList(Arrays.asList(new Field("name"), new Field("qty"))));
		Row row = data.add();
		row.set(0, "a");
		row.set(1, "1");
		row = data.add();
		row.set(0, "b");
		row.set(1, "2");
		Thread th = open(data);
		onEdt(() -> {
			assertEquals("name", t.getValueAt(0, 0), "model row 0 holds the field names");
			// Trace: the rows are names, a and b, so appending a row and a column gives 4 rows by
			// 3 columns.
			select(2, 0, 2, 0);
			click(AppendRowAction.class);
			click(AppendColumnAction.class);
			assertEquals(4, t.getRowCount());
			assertEquals(3, t.getColumnCount());
			t.setValueAt("note", 0, 2);
			t.setValueAt("x,y", 1, 2);
			select(1, 0, 1, 0);
			click(InsertRowAction.class);
			assertNull(t.getValueAt(1, 0), "a blank row goes in above the selection");
			assertEquals(2, t.getSelectedRow(), "the selection follows the old row");
			select(1, 0, 1, 0);
			click(DeleteRowAction.class);
			assertEquals("a", t.getValueAt(1, 0));
			select(0, 1, 0, 1);
			// Column 1 is qty, so name and note remain.
			click(DeleteColumnAction.class);
			assertEquals(2, t.getColumnCount());
			assertEquals("note", t.getValueAt(0, 1));

			select(1, 0, 2, 1);
			// Row 2 has no note, so its copied line ends right after the comma.
			click(CopyAction.class);
			try {
				assertEquals("a,\"x,y\"\nb,", clipboard(), "comma text, cells quoted");
			} catch (Exception e) {
				fail(e);
			}
			select(3, 0, 3, 0);
			// The two copied rows, pasted at row 3, fill rows 3 and 4.
			click(PasteAction.class);
			assertEquals(5, t.getRowCount(), "paste adds the rows it needs");
			assertEquals("x,y", t.getValueAt(3, 1));
			assertEquals("b", t.getValueAt(4, 0));
			select(1, 0, 1, 0);
			click(CutAction.class);
			assertEquals("", t.getValueAt(1, 0));
			select(2, 0, 2, 0);
			click(ClearCellsAction.class);
			assertEquals("", t.getValueAt(2, 0));
			t.getActionMap().get("selectAll").actionPerformed(null);
			assertEquals(5, t.getSelectedRowCount());
			assertEquals(2, t.getSelectedColumnCount());
			findButton(dialog, Messages.get("swing.OK")).doClick();
		});
		th.join(5000);
		try {
			// The clipboard is read after join, when the cut of "a" is the last copy made.
			assertEquals("a", clipboard(), "cut copies before it clears");
		} catch (Exception e) {
			fail(e);
		}
		assertTrue(dialog.accepted);
		RowSet out = dialog.getRowSet();
		assertEquals(2, out.fieldSize());
		assertEquals("note", out.fieldAt(1).name);
		// Table rows 1 to 4 become data rows 0 to 3: the cut a, the cleared b, the pasted a and
		// the pasted b.
		assertEquals(4, out.size());
		assertEquals("x,y", out.getCellValue(0, 1));
		assertEquals("a", out.getCellValue(2, 0));
		assertEquals("name,note\n,\"x,y\"\n,\na,\"x,y\"\nb,", dialog.getDataText());
	}

	@Test
	void copyTakesValuesThatAreNotText() throws Exception {
		RowSet data = new RowSet(new ArrayList(Arrays.asList(new Field("id"), new Field("price"))));
		Row row = data.add();
		row.set(0, 1);
		// BigDecimal keeps its scale, so the copy shows 1.50, not 1.5.
		row.set(1, new java.math.BigDecimal("1.50"));
		Thread th = open(data);
		onEdt(() -> {
			select(1, 0, 1, 1);
			click(CopyAction.class);
			dialog.dispose();
		});
		th.join(5000);
		assertEquals("1,1.50", clipboard());
	}

	@Test
	void sampleDataTabPasteAndCancel() throws Exception {
		Thread th = open(new RowSet());
		onEdt(() -> {
			assertEquals(1, t.getColumnCount(), "data without fields gets one column");
			click(DemoDataAction.class);
			// Six rows: the header row and five sample rows.
			assertEquals(6, t.getRowCount());
			assertEquals(Messages.get("doc.d.Category"), t.getValueAt(0, 0));
			assertEquals("E", t.getValueAt(5, 0));
			assertEquals("50", t.getValueAt(5, 1));
			Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection("p\tq\tr"), null);
			select(5, 1, 5, 1);
			// Pasting three cells from column 1 needs columns 1 to 3, so one column is added.
			click(PasteAction.class);
			assertEquals(4, t.getColumnCount(), "tab text is pasted as cells, adding columns");
			assertEquals("r", t.getValueAt(5, 3));
			findButton(dialog, Messages.get("swing.Cancel")).doClick();
		});
		th.join(5000);
		assertFalse(dialog.accepted);
	}

	@Test
	void ctrlSelectedRowsAndColumnsAreTheOnesDeleted() throws Exception {
		Thread th = open(RowSetUtil.parse("a,b,c,d\n1,2,3,4\n5,6,7,8\n9,10,11,12"));
		onEdt(() -> {
			t.changeSelection(1, 0, false, false);
			// The toggle picks rows 1 and 3 but not row 2, so only 5,6,7,8 survives.
			t.changeSelection(3, 0, true, false);
			click(DeleteRowAction.class);
			t.changeSelection(0, 0, false, false);
			// Toggling columns 0 and 2 removes a and c.
			t.changeSelection(0, 2, true, false);
			click(DeleteColumnAction.class);
			findButton(dialog, Messages.get("swing.OK")).doClick();
		});
		th.join(5000);
		assertEquals("b,d\n6,8", dialog.getDataText());
	}

	@Test
	void tabPastedCellsKeepTheirCommas() throws Exception {
		Thread th = open(RowSetUtil.parse("Name,Value\nA,30"));
		onEdt(() -> {
			// The trailing CRLF ends the one pasted line and adds no row.
			Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection("x,y\tz\r\n"), null);
			select(1, 0, 1, 0);
			click(PasteAction.class);
			assertEquals(2, t.getColumnCount(), "no column is added");
			assertEquals("x,y", t.getValueAt(1, 0));
			assertEquals("z", t.getValueAt(1, 1));
			dialog.dispose();
		});
		th.join(5000);
	}

	@Test
	void rowsAddedWithNothingSelectedKeepTheFieldNamesFirst() throws Exception {
		Thread th = open(RowSetUtil.parse("Name,Value\nA,30"));
		onEdt(() -> {
			t.clearSelection();
			click(AppendRowAction.class);
			t.clearSelection();
			// With nothing selected, the append goes after the last row and the insert goes just
			// below the field names.
			click(InsertRowAction.class);
			findButton(dialog, Messages.get("swing.OK")).doClick();
		});
		th.join(5000);
		assertEquals("Name,Value\n,\nA,30\n,", dialog.getDataText());
	}
}
