/*
 * Checks that ClsUtil reports a library as present only when its class loads, by short library
 * name or full class name. checkLib throws HgException for a missing one, and callStatic invokes a
 * static method by reflection with explicit parameter types.
 */
package com.hg.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;

import org.junit.jupiter.api.Test;

class ClsUtilTest {

	@Test
	void librariesArePresentWhenTheirClassesLoad() throws Exception {
		assertTrue(ClsUtil.hasLib("itext"));
		assertTrue(ClsUtil.hasLib("poi"));
		assertTrue(ClsUtil.hasLib("fgio"));
		assertTrue(ClsUtil.hasLib("filters"));
		assertTrue(ClsUtil.hasLib("java.awt.Graphics2D"));
		assertFalse(ClsUtil.hasLib("no.such.Lib"));
		ClsUtil.checkLib("poi");
		assertThrows(HgException.class, () -> ClsUtil.checkLib("no.such.Lib"));

		assertEquals("ArrayList", ClsUtil.getSimpleName(new ArrayList()));
		// The int.class signature selects String.valueOf(int), and the boxed 7 is passed to it.
		assertEquals("7", ClsUtil.callStatic("java.lang.String", "valueOf", new Class[] { int.class }, new Object[] { 7 }));
	}
}
