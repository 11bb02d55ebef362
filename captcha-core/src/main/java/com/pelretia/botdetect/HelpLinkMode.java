package com.pelretia.botdetect;

public enum HelpLinkMode {
	IMAGE, TEXT;

	/**
	 * Case-insensitive; null or an unknown name gives null.
	 */
	public static HelpLinkMode parseString(String value) {
		if (value != null) {
			for (HelpLinkMode item : values()) {
				// Leading and trailing spaces are ignored, so " text " gives TEXT.
				if (item.name().equalsIgnoreCase(value.trim())) {
					return item;
				}
			}
		}
		return null;
	}
}
