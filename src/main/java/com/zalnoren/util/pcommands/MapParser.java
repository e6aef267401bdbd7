/*
 * Parses brace-delimited text into a map with string keys, one entry per comma-separated key=value
 * pair. A value is a plain string, type:value for one converted value, type[a,b] for an array,
 * type<a,b> for an ArrayList, or {...} for a nested map. The recursive parse walks the char array
 * with nextToken, checks each stop with assertChar and cuts text out with tok; convert and toArray
 * turn those tokens into typed values. Malformed input raises IllegalArgumentException.
 */
package com.zalnoren.util.pcommands;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Minimal parser for map literals in the form {key=value, key=type:value, ...}.
 */
final class MapParser {
	private MapParser() {
	}

	/**
	 * Null or empty input gives an empty map; otherwise the text must start with '{' and end with
	 * '}'.
	 */
	static Map<String, ?> parse(String s) {
		if (s == null || s.length() == 0) {
			return new HashMap<String, Object>(2);
		}
		return parse(s.toCharArray(), 0, s.length() - 1);
	}

	/**
	 * startPos and endPos point at the braces; each pass reads one entry and leaves end on the
	 * comma after it, or on endPos for the last entry. Example: {a=x, b=int:0x10, c=int[1,2]}
	 * gives a="x", b=16 and c=int[]{1, 2}.
	 */
	private static Map<String, ?> parse(char[] data, int startPos, int endPos) {
		Map<String, Object> ret = new HashMap<String, Object>();
		assertChar(data, startPos, "{");
		assertChar(data, endPos, "}");
		int i = startPos + 1;
		List<Object> elements = new ArrayList<Object>();
		int end;
		for (; i < endPos; i = end + 1) {
			String key = null;
			String type = null;
			Object val = null;
			elements.clear();
			end = nextToken(data, i, endPos, "=");
			assertChar(data, end, "=");
			key = tok(data, i, end);
			end++;
			i = end;
			// The token before this stop is a type name when followed by ':', '[', '<' or '{', but
			// is the value itself when followed by ',' or the closing brace.
			end = nextToken(data, end, endPos, ",:[]{}<>");
			assertChar(data, end, ",:[]{}<>");
			type = tok(data, i, end);
			switch (data[end]) {
			case ',':
				val = type;
				type = "string";
				break;
			case ':':
				i = end + 1;
				end = nextToken(data, i, endPos, ",");
				assertChar(data, end, ",}");
				String tmp = tok(data, i, end);
				val = convert(type, tmp);
				break;
			// hardcoded for java.util.List
			case '<':
				i = end;
				do {
					end = nextToken(data, i + 1, endPos, ",>");
					assertChar(data, end, ",>}");
					tmp = tok(data, i + 1, end);
					val = convert(type, tmp);
					elements.add(val);
					i = end;
				} while (data[end] != '>');
				i = end;
				// elements is cleared for each entry, so the list must be copied.
				val = new ArrayList<>(elements);
				break;
			case '[':
				i = end;
				do {
					end = nextToken(data, i + 1, endPos, ",]");
					assertChar(data, end, ",]}");
					tmp = tok(data, i + 1, end);
					val = convert(type, tmp);
					elements.add(val);
					i = end;
				} while (data[end] != ']');
				i = end;
				val = toArray(type, elements);
				break;
			case '{':
				i = end;
				// the first '}' ends the nested map, so deeper nesting is not supported
				end = nextToken(data, i + 1, endPos, "}");
				val = parse(data, i, end);
				break;
			default:
				if (end != endPos) {
					throw new IllegalArgumentException(
							"Unexpected character detected at position " + end
									+ " -> " + data[end]);
				}
				val = type;
				type = "string";
				break;
			}
			ret.put(key, val);
			// After a closing bracket or nested brace, moves end to the next comma so the loop
			// resumes after it.
			switch (data[end]) {
			case '>':
			case ']':
			case '}':
				end = nextToken(data, end, endPos, ",");
				break;
			default:
				break;
			}
		}
		return ret;
	}

	/**
	 * Skips leading blanks; a token wrapped in single quotes keeps its inner spaces and commas, so
	 * ' a, b ' gives " a, b ", while an unquoted token is trimmed. Escaped \' becomes '.
	 */
	private static String tok(char[] data, int start, int end) {
		while (data[start] == ' ' || data[start] == '\t') {
			start++;
		}
		String token;
		if (data[start] == '\'' && data[end - 1] == '\'') {
			start++;
			end--;
			token = new String(data, start, end - start);
		} else {
			token = new String(data, start, end - start).trim();
		}
		return token.replace("\\'", "'");
	}

	/**
	 * Returns the index of the first delimiter outside single quotes, or endPos if none is found;
	 * a quote preceded by a backslash does not toggle quoting.
	 */
	private static int nextToken(char[] data, int startPos, int endPos,
			String delimeters) {
		boolean quote = false;
		int i = startPos;
		boolean start = true;
		char old = '_';
		for (i = startPos; i < endPos; i++) {
			char ch = data[i];
			if (ch == ' ' || (ch == '\t' && start)) {
				start = false;
				continue;
			}
			if (ch == '\'' && old != '\\') {
				quote = !quote;
			}
			if (!quote && delimeters.indexOf(ch) != -1) {
				return i;
			}
			old = ch;
		}
		return i;
	}

	private static void assertChar(char[] data, int pos, String expected) {
		char ch = data[pos];
		if (expected.indexOf(ch) == -1) {
			throw new IllegalArgumentException(
					"Invalid char detected @ position " + pos
							+ ". Expected character(s) '" + expected
							+ "', actual '" + data[pos] + "'");
		}
	}

	/**
	 * Numeric type names get primitive arrays, which Array.set fills by unwrapping the boxed
	 * values from convert; any other name gives String[].
	 */
	private static Object toArray(String type, List<?> val) {
		int size = val.size();
		Object array;
		if ("int".equals(type)) {
			array = new int[size];
		} else if ("byte".equals(type)) {
			array = new byte[size];
		} else if ("short".equals(type)) {
			array = new short[size];
		} else if ("long".equals(type)) {
			array = new long[size];
		} else if ("double".equals(type)) {
			array = new double[size];
		} else if ("float".equals(type)) {
			array = new float[size];
		} else {
			array = new String[size];
		}
		for (int i = 0; i < size; i++) {
			Array.set(array, i, val.get(i));
		}
		return array;
	}

	/**
	 * int, byte, short and long use decode, so hex such as 0x10 works; the type null gives null,
	 * and any unlisted type name returns the text unchanged.
	 */
	private static Object convert(String type, String val) {
		if ("null".equals(type)) {
			return null;
		}
		if ("int".equals(type)) {
			return Integer.decode(val);
		}
		if ("byte".equals(type)) {
			return Byte.decode(val);
		}
		if ("short".equals(type)) {
			return Short.decode(val);
		}
		if ("long".equals(type)) {
			return Long.decode(val);
		}
		if ("double".equals(type)) {
			return new Double(val);
		}
		if ("float".equals(type)) {
			return new Float(val);
		}
		// as default, string, might be smth else
		return val;
	}
}
