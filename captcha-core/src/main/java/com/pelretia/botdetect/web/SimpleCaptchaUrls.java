package com.pelretia.botdetect.web;

/**
 * Entry point to the URL generators of the simple captcha servlet.
 */
public final class SimpleCaptchaUrls {

	/**
	 * One shared instance. The handler path is static, so a path set through any
	 * SimpleRelativeCaptchaUrls changes these URLs too.
	 */
	private static final SimpleRelativeCaptchaUrls RELATIVE = new SimpleRelativeCaptchaUrls();

	private SimpleCaptchaUrls() {
	}

	public static ISimpleCaptchaUrlGenerator getRelative() {
		return RELATIVE;
	}

	public static String getLayoutStyleSheetUrl() {
		return RELATIVE.getLayoutStyleSheetUrl();
	}
}
