/*
 * Builds the list offered by text prompts, such as the expression editor and the fast edit of
 * fields. With parameters a and b it gives "${a}", "${b}", "$[page]", "$[pages]", "$[date()]".
 */
package com.beldarex.doc;

import java.util.ArrayList;

/**
 * What the text prompts of the designer offer: the document's parameters as "${name}", then the
 * page tokens.
 */
public class FieldChoices {
	private static final String[] TOKENS = { "$[page]", "$[pages]", "$[date()]" };

	public static Object[] get(Editor editor) {
		ArrayList list = new ArrayList();
		Document2 doc = editor == null ? null : editor.getDocument();
		// With no editor or no document the loop does not run, so only the tokens are offered.
		for (int i = 0; doc != null && i < doc.params.size(); i++)
			list.add("${" + ((OptionItem) doc.params.get(i)).key + "}");
		for (int i = 0; i < TOKENS.length; i++)
			list.add(TOKENS[i]);
		return list.toArray();
	}
}
