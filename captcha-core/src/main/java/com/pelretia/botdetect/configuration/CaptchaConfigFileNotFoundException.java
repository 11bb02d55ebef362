package com.pelretia.botdetect.configuration;

/**
 * Thrown when the captcha configuration file cannot be found.
 */
public class CaptchaConfigFileNotFoundException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	/**
	 * Unchecked, so methods that throw it need not declare it.
	 */
	public CaptchaConfigFileNotFoundException(String message) {
		super(message);
	}
}
