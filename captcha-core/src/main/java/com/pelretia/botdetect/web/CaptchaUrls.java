package com.pelretia.botdetect.web;

/**
 * Entry point to the URL generators of the captcha servlet.
 */
public final class CaptchaUrls {

	/**
	 * One shared instance. The handler path is static, so a path set through any
	 * RelativeCaptchaUrls changes these URLs too.
	 */
	private static final RelativeCaptchaUrls RELATIVE = new RelativeCaptchaUrls();

	private CaptchaUrls() {
	}

	public static ICaptchaUrlGenerator getRelative() {
		return RELATIVE;
	}

	public static String getLayoutStyleSheetUrl() {
		return RELATIVE.getLayoutStyleSheetUrl();
	}
}
