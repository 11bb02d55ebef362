package com.pelretia.botdetect.internal.infrastructure.text;

import java.util.ArrayList;
import java.util.List;

public final class StringHelper {

	private StringHelper() {
	}

	/**
	 * True when the value is not null and holds more than whitespace.
	 */
	public static boolean hasValue(String value) {
		// trim removes all characters up to the space, so tabs and newlines alone count as empty.
		return value != null && value.trim().length() > 0;
	}

	/**
	 * Splits at commas, trims each item and skips empty ones. The list is modifiable.
	 */
	public static List<String> parseCsv(String csv) {
		List<String> result = new ArrayList<String>();
		if (csv != null) {
			// split drops trailing empty items and hasValue skips the rest, so "a,,b," gives [a,
			// b].
			for (String item : csv.split(",")) {
				if (hasValue(item)) {
					result.add(item.trim());
				}
			}
		}
		return result;
	}
}
