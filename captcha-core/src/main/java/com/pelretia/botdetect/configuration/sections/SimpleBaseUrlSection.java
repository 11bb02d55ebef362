package com.pelretia.botdetect.configuration.sections;

import java.util.Map;

/**
 * The global baseUrl setting: base URL of the application hosting the captcha endpoint.
 */
public class SimpleBaseUrlSection extends SimpleSection {

	public SimpleBaseUrlSection(Map<String, String> globalValues) {
		super(globalValues);
	}

	public String getBaseUrl() {
		// Returns the trimmed text as written in the file; nothing is resolved here.
		return getString("baseUrl");
	}
}
