/*
 * A column description, a name plus a java.sql.Types code that defaults to VARCHAR.
 */
package com.hg.data;

import java.sql.Types;

/**
 * A named, typed column of a RowSet; type is a java.sql.Types code.
 */
public class Field {

	public String name = "";
	public int type = Types.VARCHAR;

	public Field() {
	}

	public Field(String name) {
		this.name = name;
	}

	/**
	 * The name without its qualifier: "T.NAME" gives "NAME".
	 */
	public String getShortName() {
		// Without a dot, lastIndexOf gives -1 and +1 makes it 0, so the whole name is returned.
		return name.substring(name.lastIndexOf('.') + 1);
	}
}
