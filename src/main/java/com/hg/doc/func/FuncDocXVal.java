/*
 * Gives the text of the xdata node that findXData resolves for a path.
 */
package com.hg.doc.func;

import com.hg.sql.QueryContext;
import com.hg.sql.SqlSession;
import com.hg.util.HgException;

import org.dom4j.Node;

/**
 * DOC_XVAL(path), XV(path): the text of the xdata node at path ("/..." from the root, else from
 * the current row); "" for none.
 */
public class FuncDocXVal extends DocFunc {

	public Object call(SqlSession session, QueryContext context, Object[] args) throws HgException {
		check("DOC_XVAL", args, 1, 1);
		Node node = doc(session, context).findXData(arg(args, 0, ""));
		// A path that resolves to no node gives "" rather than an error.
		return node == null ? "" : node.getText();
	}
}
