/*
 * Tests SqlExecutor against in-memory H2 databases: queries returned as RowSets, update counts,
 * the execute result kept in lastResult, join column labels, and the row cap read from the
 * hub.maxRows property. open() creates and fills a three-row item table in a database named for
 * each test. Every test closes its executor in finally.
 */
package com.hg.swing;

import static org.junit.jupiter.api.Assertions.*;

import com.hg.data.RowSet;
import com.hg.util.HgException;

import java.sql.DriverManager;

import org.junit.jupiter.api.Test;

class SqlExecutorTest {

	private SqlExecutor open(String db) throws Exception {
		// Each test uses its own database name, so the tables are not shared between tests.
		SqlExecutor ex = new SqlExecutor(DriverManager.getConnection("jdbc:h2:mem:" + db));
		ex.update("CREATE TABLE item(id INT, name VARCHAR(20))");
		// A single multi-row INSERT reports 3 rows.
		assertEquals(3, ex.update("INSERT INTO item VALUES (1, 'a'), (2, 'b'), (3, 'c')"));
		return ex;
	}

	@Test
	void queryUpdateAndBadStatement() throws Exception {
		SqlExecutor ex = open("exec1");
		try {
			RowSet rs = ex.query("SELECT id, name FROM item ORDER BY id");
			assertEquals(3, rs.size());
			assertEquals(2, rs.fieldSize());
			// H2 upper-cases unquoted names, so the labels are ID and NAME.
			assertEquals("ID", rs.fieldAt(0).name);
			assertEquals("NAME", rs.fieldAt(1).name);
			assertEquals(java.sql.Types.INTEGER, rs.fieldAt(0).type);
			assertEquals("c", rs.getCellValue(2, 1));
			// Ids 2 and 3 match, so 2 rows change.
			assertEquals(2, ex.update("UPDATE item SET name = 'z' WHERE id > 1"));

			// execute keeps a query's rows, or the update count of an update
			assertTrue(ex.execute("SELECT name FROM item WHERE name = 'z'"));
			// Both updated rows are now named 'z'.
			assertEquals(2, ex.lastResult.size());
			assertFalse(ex.execute("DELETE FROM item WHERE id = 1"));
			// After an update, lastResult is null and the count sits in getUpdateCount().
			assertNull(ex.lastResult);
			assertEquals(1, ex.getUpdateCount());

			assertThrows(HgException.class, () -> ex.query("SELECT nothing FROM nowhere"));
			assertThrows(HgException.class, () -> ex.update("NOT SQL AT ALL"));
			assertThrows(HgException.class, () -> ex.execute("SELEC 1"));
		} finally {
			ex.close();
		}
	}

	@Test
	void aJoinKeepsEachColumnUnderItsLabel() throws Exception {
		SqlExecutor ex = open("exec3");
		try {
			ex.update("CREATE TABLE sale(id INT, item INT)");
			ex.update("INSERT INTO sale VALUES (10, 1)");
			// Both id columns are named ID. The test checks by position that each keeps its own
			// value (1 and 10), and that the alias WHO is used as the label.
			RowSet rs = ex.query("SELECT item.id, sale.id, item.name AS who FROM item JOIN sale ON sale.item = item.id");
			assertEquals("WHO", rs.fieldAt(2).name);
			assertEquals(1, rs.getCellValue(0, 0));
			assertEquals(10, rs.getCellValue(0, 1));
		} finally {
			ex.close();
		}
	}

	@Test
	void hubMaxRowsCapsTheRows() throws Exception {
		SqlExecutor ex = open("exec2");
		// maxRows is static, so it is saved and restored to keep the cap from reaching other
		// tests.
		int before = SqlExecutor.maxRows;
		System.setProperty("hub.maxRows", "2");
		try {
			SqlExecutor.loadMaxRows();
			// The cap takes effect only after loadMaxRows() reads the property, and it cuts the
			// three rows to 2.
			assertEquals(2, ex.query("SELECT * FROM item").size());
		} finally {
			System.clearProperty("hub.maxRows");
			SqlExecutor.maxRows = before;
			ex.close();
		}
	}
}
