/*
 * Chains variable scopes. resolve looks in the own map first, then hands the name to the parent,
 * and throws at the root when the name is unknown.
 */
package com.hg.sql;

import com.hg.util.HgException;

import java.util.HashMap;
import java.util.Map;

/**
 * A scope of variables for expressions. resolve is the hook through which a subclass (a document
 * context) gives values to other names; here a name not among the variables goes to the parent.
 */
public class QueryContext {

	/**
	 * Public and replaceable; resolve tolerates a null map by going straight to the parent.
	 */
	public Map variables = new HashMap();
	protected QueryContext parent;

	public QueryContext(QueryContext parent) {
		this.parent = parent;
	}

	/**
	 * The value of a name (upper-case unless it was quoted); an unknown name raises HgException. A
	 * returned Exception is raised by the expression.
	 */
	public Object resolve(String name) throws HgException {
		// containsKey rather than a null check, so a variable set to null yields null here instead
		// of a parent's value for the same name.
		if (variables != null && variables.containsKey(name)) {
			return variables.get(name);
		}
		if (parent != null) {
			return parent.resolve(name);
		}
		throw new HgException("Unknown name: " + name);
	}
}
