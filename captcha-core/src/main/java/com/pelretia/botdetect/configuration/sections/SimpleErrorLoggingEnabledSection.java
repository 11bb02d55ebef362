/*
 * Reads errorLoggingEnabled from the shared global map as a Boolean, null unless the text is true
 * or false in any case.
 */
package com.pelretia.botdetect.configuration.sections;

import java.util.Map;

/**
 * The global errorLoggingEnabled setting: error logging switch.
 */
public class SimpleErrorLoggingEnabledSection extends SimpleSection {

	public SimpleErrorLoggingEnabledSection(Map<String, String> globalValues) {
		super(globalValues);
	}

	public Boolean isErrorLoggingEnabled() {
		return getBoolean("errorLoggingEnabled");
	}
}
