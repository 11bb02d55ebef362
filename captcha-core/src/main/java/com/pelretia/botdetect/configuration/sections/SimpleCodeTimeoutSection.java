package com.pelretia.botdetect.configuration.sections;

import java.util.Map;

/**
 * The global codeTimeout setting: captcha code timeout in seconds.
 */
public class SimpleCodeTimeoutSection extends SimpleSection {

	public SimpleCodeTimeoutSection(Map<String, String> globalValues) {
		super(globalValues);
	}

	public Integer getCodeTimeout() {
		// Throws NumberFormatException for an empty codeTimeout element, whose text is "".
		return getInteger("codeTimeout");
	}
}
