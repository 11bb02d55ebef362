package com.pelretia.botdetect;

/**
 * Constant names double as configuration values; renaming one changes what the file accepts.
 */
public enum ImageColorMode {
	NONE, CUSTOM;

	/**
	 * Case-insensitive; null or an unknown name gives null.
	 */
	public static ImageColorMode parseString(String value) {
		if (value != null) {
			for (ImageColorMode item : values()) {
				if (item.name().equalsIgnoreCase(value.trim())) {
					return item;
				}
			}
		}
		return null;
	}
}
