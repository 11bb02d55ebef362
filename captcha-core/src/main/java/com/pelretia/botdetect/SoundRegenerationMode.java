package com.pelretia.botdetect;

public enum SoundRegenerationMode {
	/**
	 * These constant names are the accepted soundRegenerationMode values in the file.
	 */
	NONE, LIMITED, UNLIMITED;

	/**
	 * Case-insensitive; null or an unknown name gives null.
	 */
	public static SoundRegenerationMode parseString(String value) {
		if (value != null) {
			for (SoundRegenerationMode item : values()) {
				if (item.name().equalsIgnoreCase(value.trim())) {
					return item;
				}
			}
		}
		return null;
	}
}
