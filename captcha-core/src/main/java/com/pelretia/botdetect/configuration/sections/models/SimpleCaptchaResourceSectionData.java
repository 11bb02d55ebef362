package com.pelretia.botdetect.configuration.sections.models;

/**
 * One user-defined HTTP header: the request type ("get" value) it applies to, its name and value.
 */
public class SimpleCaptchaResourceSectionData {

	private final String targetRequestType;
	private final String httpHeaderName;
	private final String httpHeaderValue;

	/**
	 * All three fields are final and set only here, so an instance never changes after
	 * construction. Null arguments are stored as given.
	 */
	public SimpleCaptchaResourceSectionData(String targetRequestType, String httpHeaderName,
			String httpHeaderValue) {
		this.targetRequestType = targetRequestType;
		this.httpHeaderName = httpHeaderName;
		this.httpHeaderValue = httpHeaderValue;
	}

	public String getTargetRequestType() {
		return this.targetRequestType;
	}

	public String getHttpHeaderName() {
		return this.httpHeaderName;
	}

	public String getHttpHeaderValue() {
		return this.httpHeaderValue;
	}
}
