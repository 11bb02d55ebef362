package com.pelretia.botdetect.configuration.sections;

import java.util.Map;

/**
 * The global servletRequestPath setting: path the captcha servlet is mapped to.
 */
public class SimpleServletRequestPathSection extends SimpleSection {

	public SimpleServletRequestPathSection(Map<String, String> globalValues) {
		super(globalValues);
	}

	public String getServletRequestPath() {
		// Returns the trimmed text unchanged; an empty element gives an empty string.
		return getString("servletRequestPath");
	}
}
