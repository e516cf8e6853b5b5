/*
 * Couples a name in first with a shape in second; both fields are public and may change.
 */
package com.hg.swing;

import java.awt.Shape;

/**
 * A named shape.
 */
public class Pair {

	public String first;
	public Shape second;

	public Pair(String first, Shape second) {
		this.first = first;
		this.second = second;
	}
}
