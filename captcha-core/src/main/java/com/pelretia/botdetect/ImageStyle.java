package com.pelretia.botdetect;

import java.util.ArrayList;
import java.util.List;

public enum ImageStyle {
	LINES, DOTS, WAVE;

	/**
	 * Case-insensitive; null or an unknown name gives null.
	 */
	public static ImageStyle parseString(String value) {
		if (value != null) {
			for (ImageStyle item : values()) {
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
	public static List<ImageStyle> parseCommaDelimitedString(String value) {
		List<ImageStyle> result = new ArrayList<ImageStyle>();
		if (value != null) {
			// Example: "lines, wave,foo" gives [LINES, WAVE]. Duplicates stay, and an empty string
			// gives an empty list.
			for (String part : value.split(",")) {
				// parseString trims each part, so spaces around commas are allowed.
				ImageStyle item = parseString(part);
				if (item != null) {
					result.add(item);
				}
			}
		}
		return result;
	}
}
