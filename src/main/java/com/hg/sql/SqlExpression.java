/*
 * Parses an expression once into a SqlParser.Node tree and evaluates it recursively. Names are
 * looked up in the row being read, then in the session variables, then in the context. Every value
 * is normalized, whole numbers to Long and others to Double, so the arithmetic and comparison
 * helpers deal with few types. Null follows fixed rules: arithmetic on it gives null, and
 * comparisons, LIKE, BETWEEN and IN with it give false. evaluate stores each result and its type
 * in the public fields.
 */
package com.hg.sql;

import com.hg.data.Row;
import com.hg.data.RowSet;
import com.hg.util.HgException;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Types;
import java.util.Date;

/**
 * An expression: literals, names, arithmetic, comparison, concatenation (||, or + when an operand
 * is not a number), AND/OR/NOT and function calls. After evaluate, value holds the result (Long,
 * Double, String, Boolean, Date, RowSet or null) and type its java.sql.Types code.
 */
public class SqlExpression {

	public Object value;
	/**
	 * Stays NULL until evaluate has run.
	 */
	public int type = Types.NULL;
	final QueryContext context;
	final SqlParser.Node root;

	/**
	 * Parses the text; a syntax error raises HgException.
	 */
	public SqlExpression(QueryContext context, String text) throws HgException {
		this.context = context;
		SqlParser p = new SqlParser(text);
		root = p.parseExpression();
		if (p.type != SqlParser.END) {
			throw p.error("end of expression expected");
		}
	}

	/**
	 * Lets RowSetQuery build an evaluator around a tree it already holds, with no parsing.
	 */
	SqlExpression(QueryContext context, SqlParser.Node root) {
		this.context = context;
		this.root = root;
	}

	/**
	 * Evaluates with the session's variables (the session may be null).
	 */
	public Object evaluate(SqlSession session) throws HgException {
		// No row set is given here, so names come only from the session and the context; every
		// call overwrites value and type.
		value = eval(root, session, null, null);
		type = typeOf(value);
		return value;
	}

	static int typeOf(Object v) {
		if (v == null) {
			return Types.NULL;
		} else if (v instanceof Long) {
			return Types.BIGINT;
		} else if (v instanceof Double) {
			return Types.DOUBLE;
		} else if (v instanceof String) {
			return Types.VARCHAR;
		} else if (v instanceof Boolean) {
			return Types.BOOLEAN;
		} else if (v instanceof Date) {
			return Types.DATE;
		}
		return Types.OTHER;
	}

	/**
	 * Evaluates a node; rs and row, when given, are the row a query is reading, whose fields come
	 * before any other name.
	 */
	Object eval(SqlParser.Node n, SqlSession s, RowSet rs, Row row) throws HgException {
		switch (n.kind) {
		case SqlParser.LIT:
			return n.value;
		case SqlParser.REF:
			return resolve(n.name, s, rs, row);
		case SqlParser.FUNC:
			Object[] args = new Object[n.args.length];
			for (int i = 0; i < args.length; i++) {
				args[i] = eval(n.args[i], s, rs, row);
			}
			// Function results are normalized, so an Integer a function returns arrives as Long.
			return normalize(FunctionRegistry.call(n.name, s, context, args));
		case SqlParser.UNARY:
			Object a = eval(n.args[0], s, rs, row);
			// NOT null is true, since toBoolean(null) is false; minus on null stays null, and on
			// the text "5" it gives -5.
			if (n.op.equals("NOT")) {
				return Boolean.valueOf(!toBoolean(a));
			} else if (a == null) {
				return null;
			}
			Number num = toNumber(a);
			return num instanceof Long ? (Object) Long.valueOf(-num.longValue()) : (Object) Double.valueOf(-num.doubleValue());
		case SqlParser.BINARY:
			// AND and OR evaluate the right operand only when the left does not decide, so its
			// errors never arise in that case.
			if (n.op.equals("AND")) {
				return Boolean.valueOf(toBoolean(eval(n.args[0], s, rs, row)) && toBoolean(eval(n.args[1], s, rs, row)));
			} else if (n.op.equals("OR")) {
				return Boolean.valueOf(toBoolean(eval(n.args[0], s, rs, row)) || toBoolean(eval(n.args[1], s, rs, row)));
			}
			return binary(n.op, eval(n.args[0], s, rs, row), eval(n.args[1], s, rs, row));
		case SqlParser.IS_NULL:
			// n.not turns IS NULL into IS NOT NULL.
			return Boolean.valueOf((eval(n.args[0], s, rs, row) == null) != n.not);
		case SqlParser.LIKE:
			Object v = eval(n.args[0], s, rs, row);
			Object pattern = eval(n.args[1], s, rs, row);
			// Null on either side is false even for NOT LIKE.
			if (v == null || pattern == null) {
				return Boolean.FALSE;
			}
			// The whole text must match: 'a%' matches "abc" but not "cab".
			return Boolean.valueOf(likeRegex(toText(pattern)).matcher(toText(v)).matches() != n.not);
		case SqlParser.BETWEEN:
			Object x = eval(n.args[0], s, rs, row);
			Object low = eval(n.args[1], s, rs, row);
			Object high = eval(n.args[2], s, rs, row);
			// Both bounds are inclusive; a null anywhere gives false, also for NOT BETWEEN.
			if (x == null || low == null || high == null) {
				return Boolean.FALSE;
			}
			return Boolean.valueOf((compare(x, low) >= 0 && compare(x, high) <= 0) != n.not);
		default:
			// The remaining kind is IN: args[0] is the value and the rest the list. Matching uses
			// compare, so 2 IN (1, '2') is true; a null value is false for both IN and NOT IN.
			Object y = eval(n.args[0], s, rs, row);
			boolean found = false;
			for (int i = 1; i < n.args.length && !found; i++) {
				Object item = eval(n.args[i], s, rs, row);
				found = y != null && item != null && compare(y, item) == 0;
			}
			return Boolean.valueOf(y != null && found != n.not);
		}
	}

	/**
	 * A name is a field of the current row, a session variable, or else what the context resolves.
	 */
	private Object resolve(String name, SqlSession s, RowSet rs, Row row) throws HgException {
		if (rs != null) {
			int i = rs.indexOf(name);
			// A qualified name such as t.price falls back to the field price.
			if (i < 0 && name.indexOf('.') > 0) {
				i = rs.indexOf(name.substring(name.lastIndexOf('.') + 1));
			}
			if (i >= 0) {
				return normalize(row.get(i));
			}
		}
		if (s != null && s.variables.containsKey(name)) {
			return normalize(s.variables.get(name));
		}
		if (context == null) {
			throw new HgException("Unknown name: " + name);
		}
		Object v = context.resolve(name);
		// The context may return an Exception to report a failed lookup; it is raised here instead
		// of being used as a value.
		if (v instanceof HgException) {
			throw (HgException) v;
		} else if (v instanceof Exception) {
			throw new HgException((Exception) v);
		}
		return normalize(v);
	}

	/**
	 * Whole numbers become Long and other numbers Double.
	 */
	static Object normalize(Object v) {
		if (v instanceof Integer || v instanceof Short || v instanceof Byte || v instanceof BigInteger) {
			return Long.valueOf(((Number) v).longValue());
		} else if (v instanceof Float || v instanceof BigDecimal) {
			return Double.valueOf(((Number) v).doubleValue());
		}
		return v;
	}

	private static Object binary(String op, Object a, Object b) throws HgException {
		if (op.equals("||")) {
			return toText(a) + toText(b);
		}
		// + concatenates only when a text operand is not numeric: '1' + 2 gives 3, 'a' + 2 gives
		// "a2", and null + 'a' gives "a" because null reads as empty text.
		if (op.equals("+") && (a instanceof String && asNumber(a) == null || b instanceof String && asNumber(b) == null)) {
			return toText(a) + toText(b);
		}
		if (op.length() == 1 && "+-*/%".indexOf(op) >= 0) {
			// Arithmetic with a null operand gives null.
			if (a == null || b == null) {
				return null;
			}
			Number x = toNumber(a);
			Number y = toNumber(b);
			// Two whole numbers stay whole, and division stays whole only when exact: 6 / 2 gives
			// 3, while 7 / 2 falls through to the double 3.5.
			if (x instanceof Long && y instanceof Long) {
				long l = x.longValue();
				long r = y.longValue();
				if (op.equals("+")) {
					return Long.valueOf(l + r);
				} else if (op.equals("-")) {
					return Long.valueOf(l - r);
				} else if (op.equals("*")) {
					return Long.valueOf(l * r);
				} else if (r == 0) {
					throw new HgException("Division by zero");
				} else if (op.equals("%")) {
					return Long.valueOf(l % r);
				} else if (l % r == 0) {
					return Long.valueOf(l / r);
				}
			}
			double l = x.doubleValue();
			double r = y.doubleValue();
			if (op.equals("+")) {
				return Double.valueOf(l + r);
			} else if (op.equals("-")) {
				return Double.valueOf(l - r);
			} else if (op.equals("*")) {
				return Double.valueOf(l * r);
			} else if (r == 0) {
				throw new HgException("Division by zero");
			}
			return Double.valueOf(op.equals("/") ? l / r : l % r);
		}
		// comparison; null compares with nothing
		if (a == null || b == null) {
			return Boolean.FALSE;
		}
		int c = compare(a, b);
		boolean r = op.equals("=") ? c == 0 : op.equals("<>") ? c != 0 : op.equals("<") ? c < 0
				: op.equals("<=") ? c <= 0 : op.equals(">") ? c > 0 : c >= 0;
		return Boolean.valueOf(r);
	}

	/**
	 * Orders two values: numbers and numeric text by value, dates by time,
	 * booleans as false before true, anything else as text; null comes first.
	 */
	static int compare(Object a, Object b) {
		if (a == null || b == null) {
			// Null sorts before every value, and two nulls are equal.
			return a == null ? (b == null ? 0 : -1) : 1;
		}
		Number x = asNumber(a);
		Number y = asNumber(b);
		// Numeric text compares by value: '10' comes after 9, whereas as text "10" would come
		// before "9".
		if (x != null && y != null) {
			return x instanceof Long && y instanceof Long ? Long.compare(x.longValue(), y.longValue())
					: Double.compare(x.doubleValue(), y.doubleValue());
		}
		if (a instanceof Date && b instanceof Date) {
			return ((Date) a).compareTo((Date) b);
		}
		if (a instanceof Boolean && b instanceof Boolean) {
			return ((Boolean) a).compareTo((Boolean) b);
		}
		// Mixed or other types fall back to comparing their text.
		return toText(a).compareTo(toText(b));
	}

	/**
	 * The number a value stands for, or null when it is none.
	 */
	static Number asNumber(Object v) {
		v = normalize(v);
		if (v instanceof Number) {
			return (Number) v;
		}
		if (v instanceof String) {
			// Text is trimmed, then tried as a whole number first, so "12" stays Long and "1.5"
			// becomes Double; empty text is no number.
			String s = ((String) v).trim();
			try {
				return Long.valueOf(s);
			} catch (NumberFormatException e) {
			}
			try {
				// Forms ending in d or f, which Double.valueOf would accept as numbers, are
				// refused here.
				if (s.length() > 0 && !s.endsWith("d") && !s.endsWith("D") && !s.endsWith("f") && !s.endsWith("F")) {
					return Double.valueOf(s);
				}
			} catch (NumberFormatException e) {
			}
		}
		return null;
	}

	private static Number toNumber(Object v) throws HgException {
		Number n = asNumber(v);
		if (n == null) {
			throw new HgException("Not a number: " + v);
		}
		return n;
	}

	static String toText(Object v) {
		return v == null ? "" : v.toString();
	}

	/**
	 * Truth of a value: a boolean itself, a number not 0, the text "true" or a number not 0, a row
	 * set with rows; null is false.
	 */
	static boolean toBoolean(Object v) {
		if (v == null) {
			return false;
		} else if (v instanceof Boolean) {
			return ((Boolean) v).booleanValue();
		} else if (v instanceof RowSet) {
			return ((RowSet) v).size() > 0;
		}
		// Numeric values and text are true when nonzero, so "0" is false and "2" true; other text
		// is true only for "true" in any case.
		Number n = asNumber(v);
		if (n != null) {
			return n.doubleValue() != 0;
		}
		return v.toString().trim().equalsIgnoreCase("true");
	}

	/**
	 * A LIKE pattern as a regular expression: % is any text, _ any one character.
	 */
	private static java.util.regex.Pattern likeRegex(String pattern) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < pattern.length(); i++) {
			char c = pattern.charAt(i);
			if (c == '%') {
				sb.append(".*");
			} else if (c == '_') {
				sb.append('.');
			} else {
				// Other characters are quoted so regex metacharacters match literally; this
				// pattern syntax has no escape for a literal % or _.
				sb.append(java.util.regex.Pattern.quote(String.valueOf(c)));
			}
		}
		// DOTALL lets % and _ match line breaks too.
		return java.util.regex.Pattern.compile(sb.toString(), java.util.regex.Pattern.DOTALL);
	}
}
