/*
 * Keeps a shared, newest-first list of URLs, at most MAX long and without duplicates.
 */
package com.beldarex.doc;

import java.util.ArrayList;

/**
 * The data URLs used last, newest first.
 */
public class RecentUrls {

	static final int MAX = 10;
	public static ArrayList urls = new ArrayList();

	/** Puts url first; an older entry of it is dropped and the list keeps MAX entries. */
	public static void add(String url) {
		// Removing an equal entry first means re-adding a URL moves it to the front; e.g. an
		// eleventh new URL pushes out the oldest.
		urls.remove(url);
		urls.add(0, url);
		while (urls.size() > MAX)
			urls.remove(urls.size() - 1);
	}
}
