/*
 * Copies the summary fields of an Office file into the document's properties, leaving out blank
 * ones.
 */
package com.beldarex.doc;

import com.hg.util.DateUtil;

import org.apache.poi.hpsf.SummaryInformation;

/**
 * Copies the summary information of an Office file into the document properties.
 */
public class SummaryInfoWriter {

	/** title, author, subject, description (the comments), keywords and createDate; empty values are left out. */
	public static void write(Document2 doc, SummaryInformation info) {
		// A null info leaves the properties unchanged.
		if (info == null)
			return;
		put(doc, "title", info.getTitle());
		put(doc, "author", info.getAuthor());
		put(doc, "subject", info.getSubject());
		put(doc, "desc", info.getComments());
		put(doc, "keywords", info.getKeywords());
		// A date of 0 (1601, the start of file time) is one never set.
		if (info.getCreateDateTime() != null && info.getCreateDateTime().getTime() > 0)
			put(doc, "createDate", DateUtil.format(info.getCreateDateTime()));
	}

	private static void put(Document2 doc, String key, String value) {
		// Values are trimmed, and blank ones never overwrite an existing property.
		if (value != null && value.trim().length() > 0)
			doc.properties.put(key, value.trim());
	}
}
