/*
 * Shares the helpers of the document SQL functions. doc finds the running document or fails, arg
 * reads an argument as text with a default, and check validates the argument count with a uniform
 * message.
 */
package com.hg.doc.func;

import com.beldarex.doc.DocRunner;
import com.beldarex.doc.Document2;
import com.hg.sql.QueryContext;
import com.hg.sql.SqlFunction;
import com.hg.sql.SqlSession;
import com.hg.util.HgException;

/**
 * Base of the document functions: they read or set the document a session runs (or the page
 * context evaluates), its parameters and its xdata.
 */
abstract class DocFunc implements SqlFunction {

	/** The running document (DocRunner.findState); HgException when there is none. */
	static Document2 doc(SqlSession session, QueryContext context) throws HgException {
		Document2 doc = DocRunner.findState(session, context);
		if (doc == null) {
			throw new HgException("No document to read");
		}
		return doc;
	}

	/** Argument i as text, def when it is not given. */
	static String arg(Object[] args, int i, String def) {
		// A missing argument and a null one both give def: arg({"x"}, 1, "") returns "".
		return i < args.length && args[i] != null ? args[i].toString() : def;
	}

	/** HgException unless there are min to max arguments. */
	static void check(String name, Object[] args, int min, int max) throws HgException {
		if (args.length < min || args.length > max) {
			// The message gives one number when min equals max, "DOC_SET: 2 arguments expected",
			// and a range otherwise, "DOC_ATT: 1 to 2 arguments expected".
			throw new HgException(name + ": " + (min == max ? String.valueOf(min) : min + " to " + max) + " arguments expected");
		}
	}
}
