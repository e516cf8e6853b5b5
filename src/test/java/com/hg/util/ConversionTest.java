/*
 * Checks the lenient conversions in IndexUtil and the map getters in StringUtil, which never throw
 * on bad input and fall back to a zero or the given default instead. Dates are parsed strictly:
 * text that is not a real day gives back the default object itself.
 */
package com.hg.util;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class ConversionTest {

	@Test
	void numbersFromTextWithDefaults() {
		assertEquals(12, IndexUtil.toInt(" 12 "));
		// Decimal text is parsed as a number and then cut to an int.
		assertEquals(16, IndexUtil.toInt("16.0"), "decimal text as toPixels gives it");
		// Truncated, not rounded: 7.9 gives 7.
		assertEquals(7, IndexUtil.toInt(Double.valueOf(7.9)));
		assertEquals(0, IndexUtil.toInt("abc"));
		assertEquals(10000, IndexUtil.toInt("", 10000));
		assertEquals(5, IndexUtil.toInt(null, 5));
		assertEquals(2.5, IndexUtil.toDouble("2.5"));
		assertEquals(30.0, IndexUtil.toDouble("x", 30.0));
		assertEquals(0.0, IndexUtil.toDouble(null));
		// Whole floats are formatted without a trailing ".0".
		assertEquals("12", IndexUtil.format(12f));
		assertEquals("12.5", IndexUtil.format(12.5f));
	}

	@Test
	void booleansTextsAndDates() {
		assertTrue(IndexUtil.toBoolean("TRUE"));
		assertTrue(IndexUtil.toBoolean("1"));
		// Only "true" in any case and "1" count as true; "yes" does not.
		assertFalse(IndexUtil.toBoolean("yes"));
		assertFalse(IndexUtil.toBoolean(null));
		assertEquals("", IndexUtil.toStr(null));
		assertEquals("3", IndexUtil.toStr(Integer.valueOf(3)));

		Date def = new Date(0);
		Calendar c = Calendar.getInstance();
		// Both a date-time and a date-only pattern are accepted.
		c.setTime(IndexUtil.toDate("2024-02-29 13:45:10", def));
		assertEquals(2024, c.get(Calendar.YEAR));
		assertEquals(13, c.get(Calendar.HOUR_OF_DAY));
		c.setTime(IndexUtil.toDate("2024-03-01", def));
		assertEquals(Calendar.MARCH, c.get(Calendar.MONTH));
		// A day that does not exist in February is rejected rather than rolled over, so the very
		// default instance comes back.
		assertSame(def, IndexUtil.toDate("2023-02-30", def));
		assertSame(def, IndexUtil.toDate("today", def));
		// A date-only value parses to midnight.
		assertEquals("2024-03-01 00:00:00", DateUtil.format(IndexUtil.toDate("2024-03-01", def)));
	}

	@Test
	void mapGettersFallBackToTheDefault() {
		Map m = new HashMap();
		m.put("w", "40");
		m.put("bad", "4x");
		m.put("flag", "true");
		m.put("empty", "");
		m.put("n", Integer.valueOf(3));
		m.put("Title", "T");
		assertEquals("40", StringUtil.getString(m, "w", "x"));
		assertEquals("x", StringUtil.getString(m, "none", "x"));
		assertEquals("", StringUtil.getString(m, "none"));
		// Values that are not strings are turned into text.
		assertEquals("3", StringUtil.getString(m, "n"));
		assertEquals(40, StringUtil.getInt(m, "w", 1));
		// "4x" cannot be parsed, so the default 1 is returned.
		assertEquals(1, StringUtil.getInt(m, "bad", 1));
		assertEquals(1.5, StringUtil.getDouble(m, "none", 1.5));
		assertTrue(StringUtil.getBoolean(m, "flag", false));
		// An empty value counts as missing and yields the default true.
		assertTrue(StringUtil.getBoolean(m, "empty", true));
		// Non-boolean text such as "40" reads as false, not as the default.
		assertFalse(StringUtil.getBoolean(m, "w", true));
		// matchKey ignores case and returns the key as stored; with no match it returns the asked
		// key unchanged.
		assertEquals("Title", StringUtil.matchKey(m, "title"));
		assertEquals("other", StringUtil.matchKey(m, "other"));
	}
}
