/*
 * Collects every httpHeader child, in document order, into a list of target request type, header
 * name and header value triples.
 */
package com.pelretia.botdetect.configuration.sections;

import com.pelretia.botdetect.configuration.sections.models.SimpleCaptchaResourceSectionData;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

/**
 * The httpHeaders element: httpHeader children, each with targetRequestType (a "get" value),
 * httpHeaderName and httpHeaderValue.
 */
public class SimpleHttpHeadersSection {

	private final List<SimpleCaptchaResourceSectionData> userDefinedHttpHeaders = new ArrayList<SimpleCaptchaResourceSectionData>();

	public SimpleHttpHeadersSection(Element element) {
		for (Element header : SimpleSection.getChildElements(element, "httpHeader")) {
			Map<String, String> values = SimpleSection.readLeafValues(header);
			// A missing child element leaves its field null rather than skipping the header; e.g.
			// a header without httpHeaderValue is still added.
			userDefinedHttpHeaders.add(new SimpleCaptchaResourceSectionData(values.get("targetRequestType"),
					values.get("httpHeaderName"), values.get("httpHeaderValue")));
		}
	}

	public List<SimpleCaptchaResourceSectionData> getUserDefinedHttpHeaders() {
		// Returns the internal list itself, so changes made by a caller show up in later calls.
		return userDefinedHttpHeaders;
	}
}
