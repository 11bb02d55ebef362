package com.pelretia.botdetect;

/**
 * The imageFormat element of a captchaStyle section is parsed into one of these.
 */
public enum ImageFormat {
	JPEG, PNG, GIF, BMP;

	/**
	 * Case-insensitive; null or an unknown name gives null.
	 */
	public static ImageFormat parseString(String value) {
		if (value != null) {
			for (ImageFormat item : values()) {
				if (item.name().equalsIgnoreCase(value.trim())) {
					return item;
				}
			}
		}
		return null;
	}
}
