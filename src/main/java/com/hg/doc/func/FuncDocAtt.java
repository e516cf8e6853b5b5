package com.hg.doc.func;

import com.beldarex.doc.ContentNode;
import com.beldarex.doc.Document2;
import com.hg.sql.QueryContext;
import com.hg.sql.SqlSession;
import com.hg.util.HgException;
import com.hg.util.IndexUtil;
import com.hg.util.StringUtil;

/**
 * DOC_ATT(attribute), A(attribute): an attribute of the element running (the innermost);
 * DOC_ATT(element, attribute): an attribute of the element of that name. "" for none.
 */
public class FuncDocAtt extends DocFunc {

	/**
	 * The two-argument form goes through the document's value lookup, with the element name
	 * lowercased. The one-argument form reads the attribute of the innermost scope.
	 */
	public Object call(SqlSession session, QueryContext context, Object[] args) throws HgException {
		check("DOC_ATT", args, 1, 2);
		Document2 doc = doc(session, context);
		if (args.length == 2) {
			return doc.lookupValue(session, arg(args, 0, "").toLowerCase(), arg(args, 1, ""), "");
		}
		// Outside any element there is no scope to read, so the result is "" rather than an error.
		if (doc.scopes.isEmpty()) {
			return "";
		}
		ContentNode node = (ContentNode) doc.scopes.get(doc.scopes.size() - 1);
		// The key actually read is the one StringUtil.matchKey picks from the node's attribute map
		// for the given name.
		return IndexUtil.toStr(node.getAttribute(StringUtil.matchKey(node.toMap(), arg(args, 0, ""))));
	}
}
