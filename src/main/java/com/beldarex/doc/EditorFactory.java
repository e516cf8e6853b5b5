/*
 * Builds plain code-editing text areas and turns source code into document paragraphs coloured by
 * syntax. Callers pass highlight a row from getLanguage, and highlight reads that row by position:
 * name, short name, keywords, line comment, block start, block end, ignore-case flag. Each source
 * line becomes one left-aligned Block of TextRuns, and addRun merges neighbouring runs of equal
 * style. Block-comment state carries from one line to the next, so lines are handled strictly in
 * order.
 */
package com.beldarex.doc;

import java.awt.Color;
import java.awt.Font;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.swing.JScrollPane;

import com.hg.swing.TextEditor;

/**
 * Code editors: a text area for a content type such as "text/xml", in a scroll pane; and code as
 * document paragraphs coloured by a language's syntax.
 */
public class EditorFactory {
	/**
	 * Several language rows reuse these word lists by string concatenation; words must be
	 * separated by single spaces because highlight splits on one space.
	 */
	private static final String C_WORDS = "break case char const continue default do double else enum extern float for goto if int long return short signed sizeof static struct switch typedef union unsigned void volatile while";
	private static final String JAVA_WORDS = "abstract boolean byte catch class extends final finally implements import instanceof interface native new null package private protected public super synchronized this throw throws true false try";
	/** Language: its keywords, line comment, block comment start and end, case of keywords ignored. */
	private static final Object[][] LANGUAGES = {
			{ "actionscript", "as", JAVA_WORDS + " " + C_WORDS + " function var dynamic get set", "//", "/*", "*/", false },
			{ "c", null, C_WORDS + " include define", "//", "/*", "*/", false },
			{ "cpp", null, C_WORDS + " bool class delete new private protected public template this throw try catch virtual namespace using true false", "//", "/*", "*/", false },
			{ "cs", null, JAVA_WORDS + " " + C_WORDS + " bool namespace using string object var", "//", "/*", "*/", false },
			{ "css", null, "important media import", null, "/*", "*/", false },
			{ "java", null, JAVA_WORDS + " " + C_WORDS, "//", "/*", "*/", false },
			{ "javascript", "js", C_WORDS + " function var let new this null true false typeof instanceof try catch throw", "//", "/*", "*/", false },
			{ "jsp", null, JAVA_WORDS + " " + C_WORDS, "//", "<%--", "--%>", false },
			{ "mxml", null, "", null, "<!--", "-->", false },
			{ "perl", null, "my our sub if else elsif unless while for foreach return use package last next", "#", null, null, false },
			{ "php", null, "function class echo if else elseif while for foreach return new public private static true false null array", "//", "/*", "*/", false },
			{ "python", "py", "and as assert break class continue def del elif else except finally for from global if import in is lambda not or pass raise return try while with yield None True False", "#", null, null, false },
			{ "ruby", "rb", "begin class def do else elsif end ensure if module nil rescue return self then unless until when while yield true false", "#", null, null, false },
			{ "sql", null, "select from where and or not insert into values update set delete create table drop alter join left right inner outer on group by order having as null is in like between union distinct", "--", "/*", "*/", true },
			{ "bat", null, "echo set if else goto call for in do exist not errorlevel rem", "::", null, null, true },
			{ "xml", null, "", null, "<!--", "-->", false } };
	/**
	 * Token colours; KEYWORD runs are also bold. addRun compares colours with equals, so two runs
	 * merge only when their colours are equal or both null.
	 */
	private static final Color KEYWORD = new Color(0x00, 0x00, 0xa0);
	private static final Color COMMENT = new Color(0x3f, 0x7f, 0x5f);
	private static final Color STRING = new Color(0xa0, 0x20, 0x20);
	private static final Color NUMBER = new Color(0x80, 0x00, 0x80);
	private static final Color TAG = new Color(0x00, 0x60, 0x80);

	/**
	 * The type string is only stored as the component's name. Tabs are shown four columns wide,
	 * the same width highlight uses when it expands tabs.
	 */
	public static JScrollPane createEditor(String type) {
		TextEditor area = new TextEditor();
		area.setName(type);
		area.setTabSize(4);
		area.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
		return new JScrollPane(area);
	}

	/** The language of a name or its short name ("js", "py" ...); null for an unknown one. */
	public static Object[] getLanguage(String name) {
		// Linear scan that matches the full name in column 0 or the short name in column 1. A null
		// name never matches column 0 because String.equals(null) is false, and the null check
		// guards column 1, so null gives null.
		for (int i = 0; i < LANGUAGES.length; i++)
			if (LANGUAGES[i][0].equals(name) || name != null && name.equals(LANGUAGES[i][1]))
				return LANGUAGES[i];
		return null;
	}

	/**
	 * The code as paragraphs of doc, one a line, in a monospaced font: keywords, comments, strings,
	 * numbers (and the tags of markup) each in their colour. An unknown language gives plain lines.
	 */
	public static ArrayList highlight(Document2 doc, String code, Object[] language) {
		// With ignoreCase, both the keyword list and each scanned word are lower-cased, so
		// "SELECT" in sql matches "select".
		Set words = new HashSet();
		boolean ignoreCase = language != null && Boolean.TRUE.equals(language[6]);
		if (language != null)
			words.addAll(Arrays.asList((ignoreCase ? ((String) language[2]).toLowerCase() : (String) language[2]).split(" ")));
		String lineComment = language == null ? null : (String) language[3];
		String blockStart = language == null ? null : (String) language[4];
		String blockEnd = language == null ? null : (String) language[5];
		// Markup languages are recognized by their "<!--" block comment; this turns on tag
		// colouring for tokens starting with '<'.
		boolean markup = language != null && "<!--".equals(blockStart);
		ArrayList blocks = new ArrayList();
		// inBlock is kept across lines, so a block comment opened on one line colours the
		// following lines until blockEnd appears.
		boolean inBlock = false;
		// CRLF and lone CR become LF. The -1 limit keeps trailing empty strings, so "a\n" gives
		// two paragraphs, the second empty.
		String[] lines = code.replace("\r\n", "\n").replace('\r', '\n').split("\n", -1);
		for (int n = 0; n < lines.length; n++) {
			Block block = new Block(doc);
			block.align = "left";
			String line = lines[n].replace("\t", "    ");
			int i = 0;
			// Each pass takes one token starting at i, sets end past it and picks a style; every
			// branch moves end beyond i, so the loop always advances.
			while (i < line.length()) {
				int end;
				Color color = null;
				boolean bold = false;
				if (language == null) {
					end = line.length();
				} else if (inBlock) {
					// Inside a block comment, colour up to and including blockEnd, or to the end
					// of the line when it is absent, in which case inBlock stays true for the next
					// line.
					int k = line.indexOf(blockEnd, i);
					end = k < 0 ? line.length() : k + blockEnd.length();
					inBlock = k < 0;
					color = COMMENT;
				} else if (blockStart != null && line.startsWith(blockStart, i)) {
					int k = line.indexOf(blockEnd, i + blockStart.length());
					end = k < 0 ? line.length() : k + blockEnd.length();
					inBlock = k < 0;
					color = COMMENT;
				} else if (lineComment != null && line.startsWith(lineComment, i)) {
					// A line comment takes the rest of the line.
					end = line.length();
					color = COMMENT;
				} else if (line.charAt(i) == '"' || line.charAt(i) == '\'') {
					// String or character literal: scan to the same quote, and a backslash skips
					// the next character. Tracing "a\"b" in quotes: end moves 1, 2, then jumps to
					// 4, then 5 stops on the quote, and end becomes 6. Math.min caps an
					// unterminated literal at the line end.
					end = i + 1;
					while (end < line.length() && line.charAt(end) != line.charAt(i))
						end += line.charAt(end) == '\\' ? 2 : 1;
					end = Math.min(end + 1, line.length());
					color = STRING;
				} else if (markup && line.charAt(i) == '<') {
					// A tag runs from '<' up to a space, '>' or quote, so "<item id" colours
					// "<item"; the '>' later falls into the punctuation branch.
					end = i + 1;
					while (end < line.length() && " >\"'".indexOf(line.charAt(end)) < 0)
						end++;
					color = TAG;
				} else if (Character.isDigit(line.charAt(i))) {
					// Numbers take following letters, digits and dots, so "0x1F" or "3.14f" is
					// coloured as one token.
					end = i + 1;
					while (end < line.length() && (Character.isLetterOrDigit(line.charAt(end)) || line.charAt(end) == '.'))
						end++;
					color = NUMBER;
				} else if (Character.isJavaIdentifierStart(line.charAt(i))) {
					// Only identifiers found in words are coloured and bold; others stay plain.
					end = i + 1;
					while (end < line.length() && Character.isJavaIdentifierPart(line.charAt(end)))
						end++;
					String word = line.substring(i, end);
					if (words.contains(ignoreCase ? word.toLowerCase() : word)) {
						color = KEYWORD;
						bold = true;
					}
				} else {
					end = i + 1;
					// Punctuation and spaces are gathered until a letter or digit, a quote, '<' or
					// a comment opener, so the next pass can classify that character.
					while (end < line.length() && !Character.isLetterOrDigit(line.charAt(end)) && "\"'<".indexOf(line.charAt(end)) < 0
							&& !(blockStart != null && line.startsWith(blockStart, end))
							&& !(lineComment != null && line.startsWith(lineComment, end)))
						end++;
				}
				addRun(block, line.substring(i, end), color, bold);
				i = end;
			}
			// An empty source line still gets one empty run, so every paragraph has at least one
			// child.
			if (block.children.size() == 0)
				addRun(block, "", null, false);
			blocks.add(block);
		}
		return blocks;
	}

	/** Appends the text to the block, joined to the last run when that has the same style. */
	private static void addRun(Block block, String text, Color color, boolean bold) {
		// A new run is merged into the last one when bold and colour match; a null colour matches
		// only a null colour.
		if (block.children.size() > 0) {
			TextRun last = (TextRun) block.children.get(block.children.size() - 1);
			if (last.bold == bold && (color == null ? last.color == null : color.equals(last.color))) {
				last.text += text;
				return;
			}
		}
		TextRun run = new TextRun(block.document);
		// Every run gets the same fixed font name.
		run.fontName = "Courier New";
		run.text = text;
		run.color = color;
		run.bold = bold;
		run.parent = block;
		block.children.add(run);
	}
}
