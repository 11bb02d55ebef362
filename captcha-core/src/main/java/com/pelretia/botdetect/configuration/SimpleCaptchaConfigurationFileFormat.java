package com.pelretia.botdetect.configuration;

/**
 * Formats the captcha configuration file can be written in.
 */
public enum SimpleCaptchaConfigurationFileFormat {
	/**
	 * The only constant, and the only format loadConfig parses.
	 */
	XML
}
