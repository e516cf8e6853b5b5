/*
 * One CommonMark parser and one renderer, built once and shared by all calls, turn markdown into
 * an HTML fragment that convert wraps in html and body tags.
 */
package com.beldarex.doc;

import org.commonmark.parser.Parser;
import org.commonmark.renderer.html.HtmlRenderer;

/**
 * Markdown to HTML (CommonMark), which HtmlConverter then opens.
 */
public class MarkdownConverter {
	private static final Parser PARSER = Parser.builder().build();
	private static final HtmlRenderer RENDERER = HtmlRenderer.builder().build();

	/** The HTML page of the markdown text. */
	public static String convert(String markdown) {
		return "<html><body>" + RENDERER.render(PARSER.parse(markdown)) + "</body></html>";
	}
}
