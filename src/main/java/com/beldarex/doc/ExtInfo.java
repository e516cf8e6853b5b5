/*
 * Holds the four strings that describe an extension element kind; the constructor sets them all
 * and nothing else happens here.
 */
package com.beldarex.doc;

/**
 * An extension element kind: its id (the element's "type"), its name and icon in the palette, and
 * the class (ExtEle) in this package that draws it.
 */
public class ExtInfo {
	public String id;
	public String name;
	public String icon;
	public String className;

	public ExtInfo(String id, String name, String icon, String className) {
		this.id = id;
		this.name = name;
		this.icon = icon;
		this.className = className;
	}
}
