/*
 * Gives the name of the xdata node that findXData resolves for a path.
 */
package com.hg.doc.func;

import com.hg.sql.QueryContext;
import com.hg.sql.SqlSession;
import com.hg.util.HgException;

import org.dom4j.Node;

/**
 * DOC_XNAME([path]), XN(...): the name of the xdata node at path (default ".", the current row or
 * the root); "" for none.
 */
public class FuncDocXName extends DocFunc {

	public Object call(SqlSession session, QueryContext context, Object[] args) throws HgException {
		check("DOC_XNAME", args, 0, 1);
		// With no argument, "." is used, the current row or the root.
		Node node = doc(session, context).findXData(arg(args, 0, "."));
		return node == null ? "" : node.getName();
	}
}
