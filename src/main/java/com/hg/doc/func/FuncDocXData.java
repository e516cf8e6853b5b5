/*
 * Converts xdata elements into a RowSet. It selects nodes by XPath from the document, the current
 * row or the root, makes one row per element, and adds a field the first time a child element name
 * appears.
 */
package com.hg.doc.func;

import com.beldarex.doc.Document2;
import com.hg.data.Field;
import com.hg.data.Row;
import com.hg.data.RowSet;
import com.hg.sql.QueryContext;
import com.hg.sql.SqlSession;
import com.hg.util.HgException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Element;
import org.dom4j.InvalidXPathException;
import org.dom4j.Node;

/**
 * XDATA([path]): xdata as a RowSet: one row for each element at path ("/..." from the root, else
 * from the current row or the root; by default the elements under the root), its child elements
 * the fields, in the order first met.
 */
public class FuncDocXData extends DocFunc {

	public Object call(SqlSession session, QueryContext context, Object[] args) throws HgException {
		check("XDATA", args, 0, 1);
		Document2 doc = doc(session, context);
		// The field list is handed to the RowSet uncopied, so fields appended to it while rows are
		// filled become part of the set.
		List fields = new ArrayList();
		RowSet rs = new RowSet(fields);
		// Without xdata the result is an empty RowSet, with no fields and no rows, not an error.
		if (doc.xdata == null || doc.xdata.getRootElement() == null) {
			return rs;
		}
		List nodes;
		try {
			String path = arg(args, 0, "/*/*");
			// Relative paths start at the innermost current row when one exists, otherwise at the
			// root element.
			Node base = path.startsWith("/") ? doc.xdata : doc.currentRows.isEmpty() ? doc.xdata.getRootElement() : (Node) doc.currentRows.get(doc.currentRows.size() - 1);
			nodes = base.selectNodes(path);
		} catch (InvalidXPathException e) {
			throw new HgException(e);
		}
		for (int i = 0; i < nodes.size(); i++) {
			// Text, attribute and other non-element nodes produce no row.
			if (!(nodes.get(i) instanceof Element)) {
				continue;
			}
			Row row = rs.add();
			for (Iterator it = ((Element) nodes.get(i)).elementIterator(); it.hasNext();) {
				Element e = (Element) it.next();
				// Field names are matched ignoring case. For <r><a>1</a></r><r><b>2</b></r> the
				// fields are a and b, and the first row's b reads as null.
				if (rs.indexOf(e.getName()) < 0) {
					fields.add(new Field(e.getName()));
				}
				// A child name repeated within one element overwrites the earlier value, so the
				// last one's text wins.
				row.set(e.getName(), e.getText());
			}
		}
		return rs;
	}
}
