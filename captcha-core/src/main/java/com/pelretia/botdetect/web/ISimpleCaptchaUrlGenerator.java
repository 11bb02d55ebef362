package com.pelretia.botdetect.web;

/**
 * Builds the URLs a SimpleCaptcha renders, with "&amp;" between the parameters as markup needs.
 * The "c" parameter carries the captcha style name and "t" the captcha id.
 */
public interface ISimpleCaptchaUrlGenerator {

	String getCaptchaImageUrl(String captchaStyleName, String captchaId);

	String getCaptchaSoundUrl(String captchaStyleName, String captchaId);

	String getScriptIncludeUrl(String captchaStyleName, String captchaId);

	/**
	 * Icon and style sheet URLs carry only the "get" parameter, so they are the same for every
	 * captcha.
	 */
	String getDefaultSoundIconUrl();

	String getDefaultReloadIconUrl();

	String getLayoutStyleSheetUrl();

	/**
	 * The small variant of an icon URL ("-small" before "-icon").
	 */
	String getSmallIconUrl(String iconUrl);

	/**
	 * The disabled variant of an icon URL ("-disabled" before "-icon").
	 */
	String getDisabledIconUrl(String iconUrl);
}
