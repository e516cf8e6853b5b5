/*
 * JSON output and input for plain Map/List values. The static quote and toJson methods build text
 * recursively through write. The parse methods create an instance that holds the input text and a
 * cursor, and read it by recursive descent from value: next peeks at the next non-space character,
 * string, word and comma consume text, and error reports the cursor position. The reader accepts
 * more than strict JSON: single-quoted strings, bare keys and unknown escapes.
 */
package com.hg.util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Map/List values to JSON text and back, and JavaScript string literals.
 */
public class JsonUtil {
	/**
	 * The parser state: the input and the index of the next unread character. Each parse call uses
	 * a new instance, so the state is never shared.
	 */
	private final String text;
	private int pos;

	private JsonUtil(String text) {
		this.text = text;
	}

	/** A double-quoted JavaScript/JSON string literal of s; null gives null. */
	public static String quote(String s) {
		if (s == null)
			return "null";
		StringBuilder sb = new StringBuilder(s.length() + 2).append('"');
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '"': sb.append("\\\""); break;
			case '\\': sb.append("\\\\"); break;
			case '\n': sb.append("\\n"); break;
			case '\r': sb.append("\\r"); break;
			case '\t': sb.append("\\t"); break;
			case '\b': sb.append("\\b"); break;
			case '\f': sb.append("\\f"); break;
			default:
				if (c < 0x20 || c == '\u2028' || c == '\u2029')
					sb.append(String.format("\\u%04x", (int) c));
				else
					sb.append(c);
			}
		}
		return sb.append('"').toString();
	}

	public static String toJson(Object value) {
		return toJson(value, false);
	}

	/**
	 * Maps become objects, Lists and arrays become arrays, Numbers and Booleans stay bare, null is
	 * null, anything else is its quoted text. pretty indents by two spaces a level.
	 */
	public static String toJson(Object value, boolean pretty) {
		StringBuilder sb = new StringBuilder();
		// The indent is null for compact output. In pretty mode it starts as "\n" and gains two
		// spaces per level, so adding the indent starts a new line at the right depth.
		write(sb, value, pretty ? "\n" : null);
		return sb.toString();
	}

	private static void write(StringBuilder sb, Object value, String indent) {
		// Object arrays are written as lists. Primitive arrays are not Object[] and fall through
		// to the quoted toString.
		if (value instanceof Object[])
			value = java.util.Arrays.asList((Object[]) value);
		if (value == null || value instanceof Number || value instanceof Boolean) {
			// StringBuilder.append(null) writes "null", which is the JSON literal.
			sb.append(value);
		} else if (value instanceof Map || value instanceof List) {
			boolean map = value instanceof Map;
			Iterator it = map ? ((Map) value).entrySet().iterator() : ((List) value).iterator();
			String inner = indent == null ? null : indent + "  ";
			sb.append(map ? '{' : '[');
			// An empty Map or List is written as "{}" or "[]" with no line break inside.
			boolean empty = !it.hasNext();
			while (it.hasNext()) {
				Object item = it.next();
				if (inner != null)
					sb.append(inner);
				if (map) {
					Map.Entry e = (Map.Entry) item;
					// Keys of any type are quoted through String.valueOf, so the key 1 becomes "1"
					// and a null key becomes "null".
					sb.append(quote(String.valueOf(e.getKey()))).append(inner == null ? ":" : ": ");
					item = e.getValue();
				}
				write(sb, item, inner);
				if (it.hasNext())
					sb.append(',');
			}
			// The closing bracket goes on its own line at the parent's depth.
			if (indent != null && !empty)
				sb.append(indent);
			sb.append(map ? '}' : ']');
		} else {
			sb.append(quote(value.toString()));
		}
	}

	/**
	 * The object of a JSON text as a Map (objects are Maps, arrays Lists, numbers Integer, Long
	 * or Double). Keys may also be written bare or in single quotes, as in JavaScript.
	 */
	public static Map parse(String json) {
		return (Map) parse(json, Map.class, "JSON object expected");
	}

	/** The array of a JSON text as a List, as parse reads it. */
	public static List parseList(String json) {
		return (List) parse(json, List.class, "JSON array expected");
	}

	private static Object parse(String json, Class type, String expected) {
		JsonUtil p = new JsonUtil(json);
		Object value = p.value();
		p.skipSpace();
		// The whole text must be one value of the expected type, with only whitespace after it.
		// "{} x" and "[1]" given to parse both fail.
		if (!type.isInstance(value) || p.pos < json.length())
			throw p.error(expected);
		return value;
	}

	private IllegalArgumentException error(String message) {
		// pos is the index into the text where parsing stopped, which helps locate the error.
		return new IllegalArgumentException(message + " at " + pos);
	}

	private void skipSpace() {
		while (pos < text.length() && Character.isWhitespace(text.charAt(pos)))
			pos++;
	}

	/**
	 * Skips whitespace and returns the next character without consuming it. The callers advance
	 * pos themselves.
	 */
	private char next() {
		skipSpace();
		if (pos >= text.length())
			throw error("Unexpected end");
		return text.charAt(pos);
	}

	private void expect(char c) {
		if (next() != c)
			throw error("'" + c + "' expected");
		pos++;
	}

	private Object value() {
		char c = next();
		if (c == '{') {
			pos++;
			Map map = new LinkedHashMap();
			if (next() == '}') {
				pos++;
				return map;
			}
			do {
				char k = next();
				// A key in double or single quotes is read as a string, and any other key as a
				// bare word, so {a:1} reads like {"a":1}.
				String key = k == '"' || k == '\'' ? string() : word();
				expect(':');
				// A repeated key keeps the last value, and LinkedHashMap keeps the order in which
				// keys first appear.
				map.put(key, value());
			} while (comma('}'));
			return map;
		}
		if (c == '[') {
			pos++;
			List list = new ArrayList();
			if (next() == ']') {
				pos++;
				return list;
			}
			do {
				list.add(value());
			} while (comma(']'));
			return list;
		}
		if (c == '"' || c == '\'')
			return string();
		String w = word();
		if (w.equals("true") || w.equals("false"))
			return Boolean.valueOf(w);
		if (w.equals("null"))
			return null;
		try {
			// Text without '.', 'e' or 'E' is an integer. 5 gives Integer, 3000000000 does not fit
			// an int and gives Long, and 2.0 gives Double. Text that is too long for a long throws
			// NumberFormatException and is reported as a bad value.
			if (w.indexOf('.') < 0 && w.indexOf('e') < 0 && w.indexOf('E') < 0) {
				long l = Long.parseLong(w);
				return l == (int) l ? (Object) Integer.valueOf((int) l) : (Object) Long.valueOf(l);
			}
			return Double.valueOf(w);
		} catch (NumberFormatException e) {
			throw error("Bad value '" + w + "'");
		}
	}

	/** After an item: true on ',', false on the closing char. */
	private boolean comma(char close) {
		char c = next();
		// The character is consumed up front. If it is neither ',' nor the closing character, pos
		// is moved back so the error points at it.
		pos++;
		if (c == ',')
			return true;
		if (c == close)
			return false;
		pos--;
		throw error("',' or '" + close + "' expected");
	}

	private String word() {
		int start = pos;
		// A bare word ends at a delimiter or whitespace, so an unquoted value cannot contain
		// spaces or ",:]}".
		while (pos < text.length() && ",:]}".indexOf(text.charAt(pos)) < 0
				&& !Character.isWhitespace(text.charAt(pos)))
			pos++;
		if (pos == start)
			throw error("Value expected");
		return text.substring(start, pos);
	}

	private String string() {
		// Either quote character opens the string, and only the same character closes it, so 'say
		// "hi"' needs no escapes.
		char q = text.charAt(pos++);
		StringBuilder sb = new StringBuilder();
		while (true) {
			if (pos >= text.length())
				throw error("Unterminated string");
			char c = text.charAt(pos++);
			if (c == q)
				return sb.toString();
			if (c != '\\') {
				sb.append(c);
				continue;
			}
			if (pos >= text.length())
				throw error("Unterminated string");
			c = text.charAt(pos++);
			switch (c) {
			case 'n': sb.append('\n'); break;
			case 'r': sb.append('\r'); break;
			case 't': sb.append('\t'); break;
			case 'b': sb.append('\b'); break;
			case 'f': sb.append('\f'); break;
			case 'u':
				if (pos + 4 > text.length())
					throw error("Bad escape");
				sb.append((char) Integer.parseInt(text.substring(pos, pos + 4), 16));
				pos += 4;
				break;
			// Any other escaped character stands for itself, which covers \", \\, \/ and \'.
			default: sb.append(c);
			}
		}
	}
}
