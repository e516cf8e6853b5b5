/*
 * Resolves the "$" names of a document page context. evaluate splits the name at its first dot
 * into a function, matched in any case, and its argument. For "HP" it flattens the document
 * outline with addHeadings and returns the page of the chosen heading, counted from 1.
 */
package com.beldarex.doc;

import com.hg.sql.SqlSession;
import com.hg.util.HgException;
import com.hg.util.IndexUtil;

import java.util.ArrayList;

/**
 * The "$" names of a document context: "$HP.n" is the page (from 1) of the document's heading n
 * (from 1, in the order of the outline), as a table of contents shows it with "$[$hp.${index}]".
 */
public class FunctionResolver {

	/** The value of the name after "$" (upper case, "FUNC.arg"); an unknown function raises HgException. */
	public Object evaluate(SqlSession session, DocPageContext context, String name) throws HgException {
		int dot = name.indexOf('.');
		String func = (dot < 0 ? name : name.substring(0, dot)).toUpperCase();
		String arg = dot < 0 ? "" : name.substring(dot + 1);
		if (func.equals("HP")) {
			ArrayList headings = new ArrayList();
			addHeadings(context.getDocument().outline, headings);
			// The fallback is 0, so an argument that isn't a number ends in the error below.
			int n = IndexUtil.toInt(arg, 0);
			if (n < 1 || n > headings.size())
				throw new HgException("No heading " + arg);
			// Pages are stored from 0. An outline [A [B], C] flattens to A, B, C, so "hp.2" gives
			// B's page plus 1.
			return Long.valueOf(((OutlineNode) headings.get(n - 1)).page + 1);
		}
		throw new HgException("Unknown function: $" + name);
	}

	/** The nodes of the outline, each before its children. */
	static void addHeadings(ArrayList nodes, ArrayList into) {
		for (int i = 0; nodes != null && i < nodes.size(); i++) {
			into.add(nodes.get(i));
			addHeadings(((OutlineNode) nodes.get(i)).children, into);
		}
	}
}
