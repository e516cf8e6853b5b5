/*
 * Plain holder for a column's name, java.sql.Types code and keyed alternative names.
 */
package com.hg.sql;

import java.util.HashMap;
import java.util.Map;

/**
 * Column metadata: a name, a java.sql.Types code and other names keyed by kind.
 */
public class SqlColumn {

	public String name;
	public int type;
	public Map aliases = new HashMap();

	public SqlColumn(String name, int type) {
		this.name = name;
		this.type = type;
	}
}
