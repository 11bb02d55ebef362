package com.pelretia.botdetect.configuration.sections;

import java.util.Map;

/**
 * The global disabledImageStyles setting: comma-delimited image styles never chosen at random.
 */
public class SimpleDisabledImageStylesSection extends SimpleSection {

	public SimpleDisabledImageStylesSection(Map<String, String> globalValues) {
		super(globalValues);
	}

	public String getDisabledImageStylesString() {
		// Raw text; ImageStyle.parseCommaDelimitedString turns such text into a list, skipping
		// unknown names.
		return getString("disabledImageStyles");
	}
}
