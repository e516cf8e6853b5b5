/*
 * Checks HexUtil's text helpers: literal replace, HTML escaping, trimming, tab expansion, CSV
 * quoting and parsing, hex, percent and Base64 coding, random keys, number tests and option lists.
 * Where a helper is paired with its inverse, the test runs a round trip.
 */
package com.hg.util;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class HexUtilTest {

	@Test
	void replaceTrimAndEscape() {
		assertEquals("pie", HexUtil.replace("pie3d", "3d", ""));
		assertEquals("a.b.c", HexUtil.replace("a*b*c", "*", "."), "literal, not a pattern");
		assertNull(HexUtil.replace(null, "a", "b"));
		// Search and replacement arrays pair up by index, so a tab and the ideographic space both
		// become "__".
		assertEquals("a_b__c__", HexUtil.replace("a b\tc\u3000", new String[] { " ", "\t", "\u3000" },
				new String[] { "_", "__", "__" }));
		assertEquals("&lt;a href=&quot;x&quot;&gt;&amp;&lt;/a&gt;", HexUtil.escapeHtml("<a href=\"x\">&</a>"));
		assertEquals("", HexUtil.escapeHtml(null));
		// Only the leading run of spaces and tabs goes; the trailing space and newline stay.
		assertEquals("ab \n", HexUtil.trimLeading(" \t ab \n"));
		assertEquals(" ab", HexUtil.trimTrailing(" ab \n"));
		// Tabs pad to the next multiple of 4 and the column resets at each newline: "a" plus 3
		// spaces, then 4 spaces at the start of the second line.
		assertEquals("a   b\n    c", HexUtil.expandTabs("a\tb\n\tc", "\t", 4));
		assertEquals("\t\t", HexUtil.repeat("\t", 2));
		// A negative count yields an empty string, not an error.
		assertEquals("", HexUtil.repeat("-", -1));
		// With true, every run of whitespace including line breaks collapses to one space; with
		// false, CRLF and lone CR become LF and tabs stay.
		assertEquals("a b c", TextUtils.normalize("a \r\n\t b\nc", true));
		assertEquals("a\n\tb\n", TextUtils.normalize("a\r\n\tb\r", false));
	}

	@Test
	void csvCellsRoundTrip() {
		String[] cells = { "plain", "a,b", "say \"x\"", "two\nlines", "" };
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < cells.length; i++)
			sb.append(i > 0 ? "," : "").append(HexUtil.quote(cells[i]));
		// The second row is left unquoted, so plain cells parse as well.
		sb.append("\nsig,2,10,20,110,60\n");
		List rows = HexUtil.parseTable(sb.toString());
		assertEquals(2, rows.size());
		// Quoting is undone exactly, including the embedded comma, doubled quotes, newline and
		// empty last cell.
		assertEquals(Arrays.asList(cells), rows.get(0));
		assertEquals(Arrays.asList("sig", "2", "10", "20", "110", "60"), rows.get(1));
		assertEquals("", HexUtil.quote(null));
		// CRLF ends a row just as LF does.
		assertEquals(Arrays.asList(Arrays.asList("a", "b"), Arrays.asList("c")), HexUtil.parseTable("a,b\r\nc"));
	}

	@Test
	void codingsRoundTrip() {
		byte[] bytes = { 0, 1, -1, 127, -128 };
		// Each byte becomes two lowercase hex digits, so -1 gives "ff" and -128 gives "80".
		assertEquals("0001ff7f80", HexUtil.encode(bytes));
		assertArrayEquals(bytes, HexUtil.decode("0001FF7F80"));
		// Text is hex-encoded from its UTF-8 bytes, three bytes for this character.
		assertEquals("e4b8ad", HexUtil.encode("\u4e2d"));
		// Odd-length hex has a dangling digit and is rejected.
		assertThrows(IllegalArgumentException.class, () -> HexUtil.decode("abc"));
		assertEquals("a b&c=\u4e2d", HexUtil.decodeText(HexUtil.encodeText("a b&c=\u4e2d")));
		assertEquals("x y", HexUtil.decodeText("x%20y"));
		byte[] data = "hello".getBytes(StandardCharsets.UTF_8);
		assertArrayEquals(data, HexUtil.decodeBase64(HexUtil.encodeBase64(data)));
		// Line breaks inside Base64 input are skipped.
		assertArrayEquals(data, HexUtil.decodeBase64("aGVs\r\nbG8="));
		// Two calls in a row must give different 32-digit lowercase hex keys.
		assertTrue(HexUtil.randomKey().matches("[0-9a-f]{32}"));
		assertNotEquals(HexUtil.randomKey(), HexUtil.randomKey());
		assertTrue(HexUtil.randomInt() > 0);
	}

	@Test
	void namesNumbersAndOptions() {
		// Surrounding spaces, a sign and a missing integer part are allowed; trailing letters are
		// not.
		assertTrue(HexUtil.isNumber(" -3.5"));
		assertTrue(HexUtil.isNumber(".5"));
		assertFalse(HexUtil.isNumber("1e3x"));
		assertFalse(HexUtil.isNumber(null));
		// Compared by numeric value, so 2 equals "2.0".
		assertTrue(HexUtil.equalsNumber(2, "2.0"));
		assertFalse(HexUtil.equalsNumber(2, "two"));
		assertTrue(HexUtil.equalsText("a", "a"));
		// null and "" are not treated as equal.
		assertFalse(HexUtil.equalsText(null, ""));
		assertTrue(HexUtil.isPlainName("notes_1-a"));
		assertFalse(HexUtil.isPlainName("my notes"));
		assertEquals("xdoc,pdf", HexUtil.join(new Object[] { "xdoc", "pdf" }));
		// Each pair becomes one line; an item with no separator maps to itself.
		assertEquals("1=Yes\n2=No\nmaybe=maybe", HexUtil.splitToMap("1=Yes,2=No,maybe", ",", "="));
		assertEquals("", HexUtil.splitToMap(null, ",", "="));
	}
}
