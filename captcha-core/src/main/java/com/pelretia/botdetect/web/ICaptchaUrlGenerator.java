package com.pelretia.botdetect.web;

/**
 * Builds the URLs a Captcha renders, with "&amp;" between the parameters as markup needs.
 */
public interface ICaptchaUrlGenerator {

	/**
	 * captchaId goes in the "c" parameter and instanceId in "t".
	 */
	String getCaptchaImageUrl(String captchaId, String instanceId);

	String getCaptchaSoundUrl(String captchaId, String instanceId);

	String getScriptIncludeUrl(String captchaId, String instanceId);

	/**
	 * Icon URLs carry only the "get" parameter, so they are the same for every captcha.
	 */
	String getDefaultSoundIconUrl();

	String getDefaultReloadIconUrl();

	/**
	 * The small variant of an icon URL ("-small" before "-icon").
	 */
	String getSmallIconUrl(String iconUrl);

	/**
	 * The disabled variant of an icon URL ("-disabled" before "-icon").
	 */
	String getDisabledIconUrl(String iconUrl);
}
