/*
 * A CodeViewPanel opened with the "json" kind; showJson passes the text on to setCode.
 */
package com.hg.swing;

/**
 * A code view of JSON text.
 */
public class JsonViewPanel extends CodeViewPanel {

	public JsonViewPanel() {
		super("json");
	}

	/** Shows the text; it is saved as NAME.json. */
	public void showJson(String name, String json) {
		setCode(name + ".json", json);
	}
}
