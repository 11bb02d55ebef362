package com.pelretia.botdetect.configuration.sections;

import java.util.Map;

/**
 * The global soundPackagesFolder setting: folder holding the sound packages.
 */
public class SimpleSoundPackagesFolderSection extends SimpleSection {

	public SimpleSoundPackagesFolderSection(Map<String, String> globalValues) {
		super(globalValues);
	}

	/**
	 * Reads the soundPackagesFolder key from the global values given to the constructor.
	 */
	public String getSoundPackagesFolder() {
		return getString("soundPackagesFolder");
	}
}
