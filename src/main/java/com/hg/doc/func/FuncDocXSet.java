/*
 * Replaces the text of the xdata node that findXData resolves for a path.
 */
package com.hg.doc.func;

import com.hg.sql.QueryContext;
import com.hg.sql.SqlSession;
import com.hg.util.HgException;

import org.dom4j.Node;

/**
 * DOC_XSET(path, value), XS(...): sets the text of the xdata node at path; gives "".
 */
public class FuncDocXSet extends DocFunc {

	public Object call(SqlSession session, QueryContext context, Object[] args) throws HgException {
		check("DOC_XSET", args, 2, 2);
		Node node = doc(session, context).findXData(arg(args, 0, ""));
		// The node must already exist; a missing one is an error, not something created.
		if (node == null) {
			throw new HgException("DOC_XSET: no xdata node " + arg(args, 0, ""));
		}
		node.setText(arg(args, 1, ""));
		return "";
	}
}
