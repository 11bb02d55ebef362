package com.pelretia.botdetect.configuration.sections;

import java.util.Map;

/**
 * The global warnAboutMissingSoundPackages setting: whether a missing sound package shows a warning.
 */
public class SimpleWarnAboutMissingSoundPackagesSection extends SimpleSection {

	public SimpleWarnAboutMissingSoundPackagesSection(Map<String, String> globalValues) {
		super(globalValues);
	}

	/**
	 * Returns a boxed Boolean from the warnAboutMissingSoundPackages key; unboxing a null result
	 * would throw.
	 */
	public Boolean isWarnAboutMissingSoundPackages() {
		return getBoolean("warnAboutMissingSoundPackages");
	}
}
