/*
 * Lets FormItem read and write a component's value as text without knowing its type.
 */
package com.hg.swing;

/**
 * A component that edits one value as text (a form field).
 */
public interface ValueComponent {

	String getText();

	void setValue(String value);
}
