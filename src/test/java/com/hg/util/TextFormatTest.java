/*
 * Checks that TextFormat turns colours into hex text and back, accepts names and three-digit short
 * forms, and returns the given default for bad text. It also checks the inverting, blending and
 * contrasting colour helpers.
 */
package com.hg.util;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;

import org.junit.jupiter.api.Test;

class TextFormatTest {

	@Test
	void colourTextRoundTrip() {
		Color c = new Color(0x12, 0xab, 0xef);
		// Opaque colours are written as lowercase #rrggbb.
		assertEquals("#12abef", TextFormat.format(c));
		assertEquals(c, TextFormat.toColor(TextFormat.format(c), null));
		Color a = new Color(0xc0, 0xc0, 0xc0, 0x33);
		// Eight digits carry alpha last, and format writes it back the same way when alpha is not
		// 255.
		assertEquals(a, TextFormat.toColor("#c0c0c033", null));
		assertEquals("#c0c0c033", TextFormat.format(a));
		// false leaves the alpha digits out.
		assertEquals("#c0c0c0", TextFormat.toColorString(a, false));
		assertEquals("c0c0c0", TextFormat.toColorString(a, false).substring(1));
		assertEquals("", TextFormat.format(null));
	}

	@Test
	void namesShortFormsAndBadText() {
		assertEquals(Color.RED, TextFormat.toColor("Red", null));
		// Each short digit is doubled: F to ff, A to aa, 0 to 00.
		assertEquals(new Color(0xff, 0xaa, 0x00), TextFormat.toColor("#FA0", null));
		assertEquals("#000000", TextFormat.COLOR_NAMES.get("black"));
		assertNull(TextFormat.toColor("1px", null), "border widths are not colours");
		// Five digits fit no form, so the null default comes back.
		assertNull(TextFormat.toColor("#12345", null));
		assertEquals(Color.BLACK, TextFormat.toColor("#gg0000", Color.BLACK));
		assertEquals(Color.WHITE, TextFormat.toColor(null, Color.WHITE));
	}

	@Test
	void colourOperations() {
		assertEquals(Color.WHITE, TextFormat.adjust(Color.BLACK));
		// adjust inverts each channel and keeps alpha: 255 becomes 0 and 0 becomes 255, with alpha
		// 9 unchanged.
		assertEquals(new Color(0, 255, 255, 9), TextFormat.adjust(new Color(255, 0, 0, 9)));
		assertEquals(Color.RED, TextFormat.blend(Color.RED, Color.WHITE, 0));
		assertEquals(Color.WHITE, TextFormat.blend(Color.RED, Color.WHITE, 1));
		// Halfway from 0 to 255 is 127.5, which rounds to 128 in the green and blue channels.
		assertEquals(new Color(255, 128, 128), TextFormat.blend(Color.RED, Color.WHITE, 0.5));
		assertEquals(Color.BLACK, TextFormat.distinctColor(Color.WHITE));
		assertEquals(Color.WHITE, TextFormat.distinctColor(Color.BLACK));
	}
}
