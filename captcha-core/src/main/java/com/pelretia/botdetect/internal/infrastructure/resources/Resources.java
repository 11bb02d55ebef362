/*
 * Supplies message formats for a missing captcha configuration file and for a style absent from
 * it; each has one %s slot for the name.
 */
package com.pelretia.botdetect.internal.infrastructure.resources;

/**
 * Error message formats; each takes one %s argument.
 */
public final class Resources {

	private Resources() {
	}

	public static String getCaptchaConfigFileNotFoundErrorMessage() {
		return "The captcha configuration file '%s' could not be found.";
	}

	public static String getCaptchaStyleNameNotFoundErrorMessage() {
		return "The captcha style '%s' is not defined in the captcha configuration file.";
	}
}
