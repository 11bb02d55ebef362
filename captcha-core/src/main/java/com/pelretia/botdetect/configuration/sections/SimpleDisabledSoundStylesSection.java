package com.pelretia.botdetect.configuration.sections;

import java.util.Map;

/**
 * The global disabledSoundStyles setting: comma-delimited sound styles never chosen at random.
 */
public class SimpleDisabledSoundStylesSection extends SimpleSection {

	public SimpleDisabledSoundStylesSection(Map<String, String> globalValues) {
		super(globalValues);
	}

	public String getDisabledSoundStylesString() {
		// Raw text; SoundStyle.parseCommaDelimitedString turns such text into a list, skipping
		// unknown names.
		return getString("disabledSoundStyles");
	}
}
