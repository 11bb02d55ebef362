package com.pelretia.botdetect;

public enum SoundFormat {
	/**
	 * These constant names are the accepted soundFormat values in the file.
	 */
	WAV_PCM_8BIT_8KHZ, WAV_PCM_16BIT_8KHZ, WAV_PCM_16BIT_16KHZ;

	/**
	 * Case-insensitive; null or an unknown name gives null.
	 */
	public static SoundFormat parseString(String value) {
		if (value != null) {
			for (SoundFormat item : values()) {
				if (item.name().equalsIgnoreCase(value.trim())) {
					return item;
				}
			}
		}
		return null;
	}
}
