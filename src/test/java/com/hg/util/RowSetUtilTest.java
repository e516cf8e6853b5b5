/*
 * Checks that RowSetUtil writes a RowSet as CSV text, with the field names as the header, and
 * parses it back to equal rows. It also covers CRLF input, skipped blank lines, short rows, empty
 * or null input, and an unclosed quote.
 */
package com.hg.util;

import static org.junit.jupiter.api.Assertions.*;

import com.hg.data.Field;
import com.hg.data.Row;
import com.hg.data.RowSet;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class RowSetUtilTest {

	@Test
	void textRoundTrip() throws Exception {
		List fields = new ArrayList();
		fields.add(new Field("name"));
		fields.add(new Field("note"));
		RowSet rs = new RowSet(fields);
		Row r = rs.add();
		r.set(0, "a,b");
		r.set(1, "say \"hi\"\nbye");
		r = rs.add();
		// The upper-case name still sets the "name" field, as the empty first cell in the text
		// shows.
		r.set("NAME", "");
		r.set(1, "plain");

		String text = RowSetUtil.toText(rs);
		// Only cells holding a comma, quote or newline are quoted, with inner quotes doubled, and
		// there is no trailing newline.
		assertEquals("name,note\n\"a,b\",\"say \"\"hi\"\"\nbye\"\n,plain", text);
		RowSet back = RowSetUtil.parse(text);
		assertEquals(2, back.fieldSize());
		assertEquals("note", back.fieldAt(1).name);
		assertEquals(2, back.size());
		assertEquals(rs.get(0).toMap(), back.get(0).toMap());
		assertEquals(rs.get(1).toMap(), back.get(1).toMap());
	}

	@Test
	void parseEdgeCases() {
		// CRLF lines, empty lines skipped, a short row filled with ""
		RowSet rs = RowSetUtil.parse("x,y\r\n1\r\n\r\n2,3\r\n");
		assertEquals(2, rs.size());
		assertEquals("", rs.getCellValue(0, 1));
		assertEquals("3", rs.getCellValue(1, 1));
		// Empty text gives no fields at all; null gives no rows.
		assertEquals(0, RowSetUtil.parse("").fieldSize());
		assertEquals(0, RowSetUtil.parse(null).size());
		// A quote still open at the end of the text throws rather than swallowing the rest.
		assertThrows(IllegalArgumentException.class, () -> RowSetUtil.parse("a\n\"open"));
		assertEquals("name,width\nx,1", RowSetUtil.arrayToString(new String[][] {{"name", "width"}, {"x", "1"}}));
	}
}
