package com.pelretia.botdetect;

import java.util.ArrayList;
import java.util.List;

public enum SoundStyle {
	CLEAR, NOISE;

	/**
	 * Case-insensitive; null or an unknown name gives null.
	 */
	public static SoundStyle parseString(String value) {
		if (value != null) {
			for (SoundStyle item : values()) {
				if (item.name().equalsIgnoreCase(value.trim())) {
					return item;
				}
			}
		}
		return null;
	}

	/**
	 * Parses a comma-delimited list into a modifiable list; unknown items are skipped.
	 */
	public static List<SoundStyle> parseCommaDelimitedString(String value) {
		List<SoundStyle> result = new ArrayList<SoundStyle>();
		if (value != null) {
			// Example: "clear, noise,x" gives [CLEAR, NOISE]. Duplicates stay, and an empty string
			// gives an empty list.
			for (String part : value.split(",")) {
				// parseString trims each part, so spaces around commas are allowed.
				SoundStyle item = parseString(part);
				if (item != null) {
					result.add(item);
				}
			}
		}
		return result;
	}
}
