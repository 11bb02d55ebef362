/*
 * Reads requestFilterRepeatedRequestsAllowed from the global map as an Integer; e.g. "3" gives 3,
 * while "three" throws NumberFormatException.
 */
package com.pelretia.botdetect.configuration.sections;

import java.util.Map;

/**
 * The global requestFilterRepeatedRequestsAllowed setting: number of repeated requests allowed.
 */
public class SimpleRequestFilterRepeatedRequestsAllowedSection extends SimpleSection {

	public SimpleRequestFilterRepeatedRequestsAllowedSection(Map<String, String> globalValues) {
		super(globalValues);
	}

	public Integer getRequestFilterRepeatedRequestsAllowed() {
		return getInteger("requestFilterRepeatedRequestsAllowed");
	}
}
