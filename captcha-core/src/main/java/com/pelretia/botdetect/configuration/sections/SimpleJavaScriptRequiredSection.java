package com.pelretia.botdetect.configuration.sections;

import java.util.Map;

/**
 * The global javaScriptRequired setting: whether validation requires the client script.
 */
public class SimpleJavaScriptRequiredSection extends SimpleSection {

	public SimpleJavaScriptRequiredSection(Map<String, String> globalValues) {
		super(globalValues);
	}

	public Boolean isJavaScriptRequired() {
		// Null for text other than true or false, such as "yes".
		return getBoolean("javaScriptRequired");
	}
}
