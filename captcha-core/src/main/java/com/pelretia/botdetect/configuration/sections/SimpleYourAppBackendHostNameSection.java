package com.pelretia.botdetect.configuration.sections;

import java.util.Map;

/**
 * The global yourAppBackendHostName setting: host name of the application backend.
 */
public class SimpleYourAppBackendHostNameSection extends SimpleSection {

	public SimpleYourAppBackendHostNameSection(Map<String, String> globalValues) {
		super(globalValues);
	}

	/**
	 * Reads the yourAppBackendHostName key from the global values given to the constructor.
	 */
	public String getYourAppBackendHostName() {
		return getString("yourAppBackendHostName");
	}
}
