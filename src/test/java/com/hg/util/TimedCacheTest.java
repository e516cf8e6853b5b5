/*
 * Checks that each CacheEntry expires after its own lifetime: one with 0 ms is gone at once, one
 * with 60000 ms is still returned, and an unknown key gives null.
 */
package com.hg.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

class TimedCacheTest {

	@Test
	void entriesExpireAfterTheirOwnTime() {
		TimedCache cache = new TimedCache(0L);
		cache.put("kept", new CacheEntry("a", 60000L));
		cache.put("gone", new CacheEntry("b", 0L));
		assertNull(cache.get("gone"));
		assertEquals("a", cache.get("kept"));
		assertNull(cache.get("never"));
	}
}
