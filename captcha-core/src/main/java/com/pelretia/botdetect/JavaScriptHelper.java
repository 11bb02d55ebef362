/*
 * Turns Java values into JavaScript source text: strings become single-quoted ASCII literals and
 * booleans the bare keywords true or false.
 */
package com.pelretia.botdetect;

public final class JavaScriptHelper {

	private JavaScriptHelper() {
	}

	/**
	 * A quoted JavaScript string literal in plain ASCII; null gives null.
	 */
	public static String string(String value) {
		if (value == null) {
			return "null";
		}
		StringBuilder sb = new StringBuilder("'");
		for (char c : value.toCharArray()) {
			if (c == '\'' || c == '"' || c == '\\') {
				sb.append('\\').append(c);
			} else if (c < 0x20 || c > 0x7e) {
				sb.append(String.format("\\u%04x", (int) c));
			} else {
				sb.append(c);
			}
		}
		return sb.append('\'').toString();
	}

	public static String bool(boolean value) {
		return value ? "true" : "false";
	}
}
