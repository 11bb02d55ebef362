package com.pelretia.botdetect;

/**
 * Configuration text is matched against these constant names, so renaming one changes accepted
 * values.
 */
public enum CodeStyle {
	NUMERIC, ALPHA, ALPHANUMERIC;

	/**
	 * Case-insensitive; null or an unknown name gives null.
	 */
	public static CodeStyle parseString(String value) {
		if (value != null) {
			for (CodeStyle item : values()) {
				if (item.name().equalsIgnoreCase(value.trim())) {
					return item;
				}
			}
		}
		return null;
	}
}
