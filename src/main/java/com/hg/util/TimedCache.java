/*
 * Keeps values by key, each with its own absolute expiry time in milliseconds. get drops an
 * expired entry it meets. Both get and put first run a sweep that clears every expired entry once
 * sweepInterval milliseconds have passed since the last sweep. All access is synchronized on the
 * cache.
 */
package com.hg.util;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * A cache whose entries expire after their own time to live. Expired entries are dropped when
 * asked for, and all of them at most once per sweep interval.
 */
public class TimedCache {
	private final Map entries = new HashMap();
	private final long sweepInterval;
	private long lastSweep = System.currentTimeMillis();

	public TimedCache(long sweepInterval) {
		this.sweepInterval = sweepInterval;
	}

	/** The value, or null when there is none or it has expired. */
	public synchronized Object get(String key) {
		sweep();
		CacheEntry entry = (CacheEntry) entries.get(key);
		if (entry == null)
			return null;
		if (entry.expires <= System.currentTimeMillis()) {
			entries.remove(key);
			return null;
		}
		return entry.value;
	}

	public synchronized void put(String key, CacheEntry entry) {
		sweep();
		entries.put(key, entry);
	}

	private void sweep() {
		long now = System.currentTimeMillis();
		// A sweepInterval of zero or less sweeps on every call.
		if (now - lastSweep < sweepInterval)
			return;
		lastSweep = now;
		for (Iterator it = entries.values().iterator(); it.hasNext();) {
			if (((CacheEntry) it.next()).expires <= now)
				it.remove();
		}
	}
}
