/*
 * Reads the captchaEndpoint element: its leaf elements go through the SimpleSection getters, and
 * only its first httpHeaders child becomes a header section.
 */
package com.pelretia.botdetect.configuration.sections;

import java.util.List;

import org.w3c.dom.Element;

/**
 * The captchaEndpoint element: response headers the captcha servlet adds.
 */
public class SimpleCaptchaEndpointSection extends SimpleSection {

	private final SimpleHttpHeadersSection httpHeadersSection;

	public SimpleCaptchaEndpointSection(Element element) {
		super(readLeafValues(element));
		List<Element> httpHeaders = getChildElements(element, "httpHeaders");
		// Without an httpHeaders child the getter returns null, not an empty section, so callers
		// must check before asking for headers.
		httpHeadersSection = httpHeaders.isEmpty() ? null : new SimpleHttpHeadersSection(httpHeaders.get(0));
	}

	/**
	 * Boxed: null when the element is missing or its text is neither true nor false.
	 */
	public Boolean isAccessControlAllowOriginHeaderEnabled() {
		return getBoolean("accessControlAllowOriginHeaderEnabled");
	}

	public String getAccessControlAllowOriginHeaderValue() {
		return getString("accessControlAllowOriginHeaderValue");
	}

	public Boolean isContentTypeTextHtmlCharsetHeaderEnabled() {
		return getBoolean("contentTypeTextHtmlCharsetHeaderEnabled");
	}

	public String getContentTypeTextHtmlCharsetHeaderValue() {
		return getString("contentTypeTextHtmlCharsetHeaderValue");
	}

	public SimpleHttpHeadersSection getHttpHeadersSection() {
		return httpHeadersSection;
	}
}
