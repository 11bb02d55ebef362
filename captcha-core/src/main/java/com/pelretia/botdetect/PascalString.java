package com.pelretia.botdetect;

public final class PascalString {

	private PascalString() {
	}

	/**
	 * Appends the value prefixed by its length as one character, as in a Pascal string. Null is
	 * appended as an empty string.
	 */
	public static void append(StringBuilder sb, String value) {
		String text = value == null ? "" : value;
		// Example: "abc" becomes the char with code 3 followed by abc.
		sb.append((char) text.length());
		sb.append(text);
	}
}
