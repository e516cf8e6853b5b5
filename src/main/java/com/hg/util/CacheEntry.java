/*
 * Pairs a value with an absolute expiry time in milliseconds: a ttl of 1000 given at time t
 * expires at t+1000.
 */
package com.hg.util;

/**
 * A value of a TimedCache with the time it expires.
 */
public class CacheEntry {
	Object value;
	long expires;

	/** Keeps value for ttl milliseconds from now. */
	public CacheEntry(Object value, long ttl) {
		this.value = value;
		this.expires = System.currentTimeMillis() + ttl;
	}
}
