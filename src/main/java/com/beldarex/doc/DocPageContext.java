/*
 * Resolves names during query evaluation for a document: set variables first, then "$"-prefixed
 * names through a function resolver, then dotted names through the document's lookupValue.
 */
package com.beldarex.doc;

import com.hg.sql.QueryContext;
import com.hg.sql.SqlSession;

/// Evaluation context associated with a document 
///
public class DocPageContext extends QueryContext {

	private SqlSession connection;
	private Document2 document;
	private FunctionResolver functionResolver;
	
	public DocPageContext(SqlSession connection, Document2 document) {
		super(null);
		this.connection = connection;
		this.document = document;
		functionResolver = new FunctionResolver();
	}

	public Document2 getDocument() {
		return document;
	}
	
	public Object resolve(String varName) {
		try {
			if (variables != null && variables.containsKey(varName)) {
				return variables.get(varName);
			}
			
			if (varName.startsWith("$")) {
				return functionResolver.evaluate(connection, this, varName.substring(1));
			}
			else {
				// "Orders.total" becomes lookupValue(connection, "orders", "total", ""); missing
				// parts are empty strings.
				String[] segments = varName.split("\\.");
				String[] tabItem = new String[] {"", "", "", ""};

				tabItem[0] = segments[0];
				if (segments.length > 1) {
					tabItem[1] = segments[1];
				}

				if (segments.length > 2) {
					tabItem[2] = segments[2];
				}
				
				if (segments.length > 3) {
					tabItem[3] = segments[3];
				}

				return document.lookupValue(connection, tabItem[0].toLowerCase(), tabItem[1], tabItem[2]);
			}
		} 
		catch (Exception ex) {
			// Failures come back as the exception object instead of being thrown.
			return ex;
		}
	}
}
