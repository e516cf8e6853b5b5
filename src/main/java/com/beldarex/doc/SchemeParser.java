/*
 * Turns program source text into coloured paragraphs, one Block per line, each holding TextRuns in
 * Courier New. schemeOf maps a file extension to a "text/<language>" scheme, and parse uses the
 * language part to choose a keyword set, case handling, a line-comment marker and one of two token
 * patterns. Lines are tokenized one after another. An open block comment or XML comment is carried
 * from line to line through inComment, so the lines must be handled in order.
 */
package com.beldarex.doc;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Opens program source as coloured text. A file extension has a scheme, "text/" and the name of
 * its language; parse gives a paragraph for each line, with keywords, comments, strings and
 * numbers in their colours.
 */
public class SchemeParser {
	private static final String PREFIX = "text/";
	/**
	 * Maps a file extension to a language name, and several extensions can share one language ("c"
	 * and "h" both give C).
	 */
	private static final String[][] SCHEMES = { { "java", "Java" }, { "c", "C" }, { "h", "C" }, { "cpp", "C++" },
			{ "js", "JavaScript" }, { "jsp", "JSP" }, { "asp", "ASP" }, { "sql", "SQL" }, { "xml", "XML" },
			{ "bat", "Batch" }, { "sh", "Shell" }, { "bas", "Basic" }, { "ini", "INI" } };
	private static final String C_WORDS = "abstract boolean break byte case catch char class const continue default do "
			+ "double else enum extends final finally float for goto if implements import instanceof int interface long "
			+ "native new package private protected public return short static super switch synchronized this throw "
			+ "throws transient try void volatile while true false null struct union unsigned signed sizeof typedef "
			+ "extern register auto include define ifdef ifndef endif namespace using template typename delete inline "
			+ "virtual operator var let function typeof undefined";
	/**
	 * The first entry of each pair is a space-separated list of languages that share the keyword
	 * list; XML and INI have no entry, so they never get keyword colouring.
	 */
	private static final String[][] WORDS = { { "Java C C++ JavaScript JSP", C_WORDS },
			{ "SQL", "select from where and or not insert into values update set delete create table drop alter index "
					+ "view join left right inner outer on group by order having as is null in like between union all "
					+ "distinct case when then else end primary key foreign references default" },
			{ "ASP Basic", "dim set if then else elseif end sub function call for next each in do loop while wend "
					+ "select case and or not true false nothing response request server session" },
			{ "Batch", "echo set if else goto call exit for in do not exist errorlevel defined" },
			{ "Shell", "if then else elif fi for while until do done case esac function in return export local echo" } };
	private static final Color KEYWORD = new Color(0, 0, 160);
	private static final Color COMMENT = new Color(0, 128, 0);
	private static final Color STRING = new Color(163, 21, 21);
	private static final Color NUMBER = new Color(128, 0, 128);
	/** One token: a comment to the line end, the start of a block comment, a string, a number or a word. */
	private static final Pattern C_TOKENS = Pattern.compile("(//.*)|(/\\*)|(\"(?:\\\\.|[^\"\\\\])*\"?|'(?:\\\\.|[^'\\\\])*'?)|(\\b\\d[\\w.]*)|(\\w+)");
	/**
	 * Groups: 1 is a comment opener, 2 a quoted value whose closing quote may be missing, 3 a tag
	 * start such as "<a:b" or "</x" or a closer ">" or "/>", and 4 an attribute name followed
	 * directly by "=".
	 */
	private static final Pattern XML_TOKENS = Pattern.compile("(<!--)|(\"[^\"]*\"?|'[^']*'?)|(</?[\\w:.-]+|/?>)|([\\w:.-]+(?==))");

	/** The scheme of a file extension, null for one that is not program source. */
	public static String schemeOf(String fmt) {
		// The match ignores case, so "JAVA" gives "text/Java" and "h" gives "text/C".
		for (int i = 0; i < SCHEMES.length; i++)
			if (SCHEMES[i][0].equalsIgnoreCase(fmt))
				return PREFIX + SCHEMES[i][1];
		return null;
	}

	/** The paragraphs of text, a line each, coloured by scheme. */
	public static ArrayList parse(Document2 doc, String text, String scheme) {
		// The scheme must be non-null and begin with the prefix, as schemeOf returns it.
		String language = scheme.substring(PREFIX.length());
		HashSet words = new HashSet();
		for (int i = 0; i < WORDS.length; i++)
			if ((" " + WORDS[i][0] + " ").indexOf(" " + language + " ") >= 0)
				words.addAll(Arrays.asList(WORDS[i][1].split(" ")));
		// This is true for JSP, SQL, XML, ASP, Basic, Batch, Shell and INI; those keyword lists
		// are lower case, so tokens are lowercased before lookup.
		boolean ignoreCase = !language.equals("Java") && !language.startsWith("C") && !language.equals("JavaScript");
		// Only whole-line comments are recognised: the trimmed line must begin with the trimmed
		// marker, so a Batch line "REM x" counts once it is lowercased.
		String lineComment = language.equals("SQL") ? "--" : language.equals("Batch") ? "rem " : language.equals("Shell") ? "#"
				: language.equals("INI") ? ";" : language.equals("ASP") || language.equals("Basic") ? "'" : null;
		ArrayList blocks = new ArrayList();
		// CRLF and lone CR become LF, and the limit of -1 keeps trailing empty strings, so "a\n"
		// gives two paragraphs, the second one empty.
		String[] lines = text.replace("\r\n", "\n").replace('\r', '\n').split("\n", -1);
		// This is set only in XML or in languages without a line-comment marker, so it never
		// carries over in the others.
		boolean inComment = false;
		for (int n = 0; n < lines.length; n++) {
			String line = lines[n];
			Block block = new Block(doc);
			int pos = 0;
			// The line starts inside a comment, so everything up to and including the closer is
			// comment; with no closer the whole line is comment and the flag stays set.
			if (inComment) {
				int end = line.indexOf(language.equals("XML") ? "-->" : "*/");
				pos = end < 0 ? line.length() : end + (language.equals("XML") ? 3 : 2);
				inComment = end < 0;
				add(block, line.substring(0, pos), COMMENT, false);
			}
			if (lineComment != null) {
				int at = (ignoreCase ? line.toLowerCase() : line).trim().startsWith(lineComment.trim()) ? line.indexOf(line.trim()) : -1;
				// at is -1 when the line is not a comment, and then the test fails; otherwise the
				// text before at is only indentation, and pos moves to the end so the token loop
				// is skipped.
				if (at >= pos) {
					add(block, line.substring(pos, at), null, false);
					add(block, line.substring(at), COMMENT, false);
					pos = line.length();
				}
			}
			Matcher m = (language.equals("XML") ? XML_TOKENS : C_TOKENS).matcher(line);
			// find(pos) resets the matcher and scans from pos, which lets the loop jump past a
			// comment that ends later in the line.
			while (pos < line.length() && m.find(pos)) {
				// The text between tokens, such as spaces and punctuation, is added uncoloured.
				add(block, line.substring(pos, m.start()), null, false);
				String token = m.group();
				pos = m.end();
				if (language.equals("XML")) {
					if (m.group(1) != null) {
						// The search starts after "<!--", so "<!-->" does not close itself.
						int end = line.indexOf("-->", m.start() + 4);
						pos = end < 0 ? line.length() : end + 3;
						inComment = end < 0;
						add(block, line.substring(m.start(), pos), COMMENT, false);
					} else {
						// Tag names and closers become bold KEYWORD runs, attribute names plain
						// KEYWORD runs, and quoted values STRING runs.
						add(block, token, m.group(2) != null ? STRING : KEYWORD, m.group(3) != null);
					}
				} else if (m.group(1) != null && lineComment == null) {
					add(block, token, COMMENT, false);
				} else if (m.group(2) != null && lineComment == null) {
					int end = line.indexOf("*/", m.end());
					pos = end < 0 ? line.length() : end + 2;
					inComment = end < 0;
					add(block, line.substring(m.start(), pos), COMMENT, false);
				} else if (m.group(3) != null) {
					add(block, token, STRING, false);
				} else if (m.group(4) != null) {
					add(block, token, NUMBER, false);
				} else if (m.group(5) != null && words.contains(ignoreCase ? token.toLowerCase() : token)) {
					add(block, token, KEYWORD, true);
				} else {
					add(block, token, null, false);
				}
			}
			// Whatever follows the last token is plain text.
			if (pos < line.length())
				add(block, line.substring(pos), null, false);
			blocks.add(block);
		}
		return blocks;
	}

	/** A run of text in the source font, in color (black when null). */
	private static void add(Block block, String text, Color color, boolean bold) {
		// Empty pieces are dropped, so an empty line gives a block with no runs.
		if (text.length() == 0)
			return;
		TextRun run = new TextRun(block.document);
		run.parent = block;
		run.text = text;
		run.fontName = "Courier New";
		run.color = color;
		run.bold = bold;
		block.children.add(run);
	}
}
