/*
 * A GridView that places input elements. insertField makes an InputElement of the requested type
 * and puts it into the grid at the first selected range's corner, then recomputes the table and
 * reports the change.
 */
package com.beldarex.doc;

/**
 * A sheet that takes form fields: an inserted field is an input element of the type in the
 * first selected cell (the top-left one without a selection).
 */
public class FormSheet extends GridView {

	public FormSheet(Editor editor, TableBox table) {
		super(editor, table);
	}

	/** type is an input type, or "textfield:type". */
	public void insertField(String type) {
		InputElement input = new InputElement(table.document);
		// "textfield:date" gives "date" (10 is the length of "textfield:"), a plain "textfield"
		// gives "text", and any other type stays as it is.
		input.inputType = type.startsWith("textfield:") ? type.substring(10) : type.equals("textfield") ? "text" : type;
		CellRange at = getSelectionModel().getRange(0);
		// The grid's put first removes whatever cell held that place.
		getGrid().cells.put(new CellKey(at == null ? 0 : at.row, at == null ? 0 : at.col), input);
		table.computeGrid();
		context.changed();
	}
}
