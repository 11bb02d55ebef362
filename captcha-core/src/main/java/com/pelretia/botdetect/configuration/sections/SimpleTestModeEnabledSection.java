/*
 * Exposes the global testModeEnabled value as a Boolean, read through the getBoolean lookup
 * inherited from SimpleSection.
 */
package com.pelretia.botdetect.configuration.sections;

import java.util.Map;

/**
 * The global testModeEnabled setting: test mode switch.
 */
public class SimpleTestModeEnabledSection extends SimpleSection {

	public SimpleTestModeEnabledSection(Map<String, String> globalValues) {
		super(globalValues);
	}

	public Boolean isTestModeEnabled() {
		return getBoolean("testModeEnabled");
	}
}
