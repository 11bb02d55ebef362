/*
 * Builds the relative URLs a simple captcha writes into its markup, reusing the url and beforeIcon
 * helpers of RelativeCaptchaUrls with SimpleCaptchaHttpCommand values.
 */
package com.pelretia.botdetect.web;

import com.pelretia.botdetect.internal.support.SimpleCaptchaDefaults;

/**
 * URLs of the simple captcha servlet, as H?get=command&amp;c=style name&amp;t=captcha id where H
 * is the handler path shared by all instances.
 */
public class SimpleRelativeCaptchaUrls implements ISimpleCaptchaUrlGenerator {

	/**
	 * Static, so a change made through any instance applies to all instances; it is separate from
	 * the path in RelativeCaptchaUrls, and volatile so other threads see a new value.
	 */
	private static volatile String captchaHandlerPath = SimpleCaptchaDefaults.SERVLET_REQUEST_PATH;

	/**
	 * Sets the handler path every later URL is built with.
	 */
	public void setCaptchaHandlerPath(String captchaHandlerPath) {
		SimpleRelativeCaptchaUrls.captchaHandlerPath = captchaHandlerPath;
	}

	public String getCaptchaImageUrl(String captchaStyleName, String captchaId) {
		// With the default path, style "s" and id "42" give
		// /botdetectcaptcha?get=image&amp;c=s&amp;t=42.
		return RelativeCaptchaUrls.url(captchaHandlerPath, SimpleCaptchaHttpCommand.GET_IMAGE.getValue(),
				captchaStyleName, captchaId);
	}

	public String getCaptchaSoundUrl(String captchaStyleName, String captchaId) {
		return RelativeCaptchaUrls.url(captchaHandlerPath, SimpleCaptchaHttpCommand.GET_SOUND.getValue(),
				captchaStyleName, captchaId);
	}

	public String getScriptIncludeUrl(String captchaStyleName, String captchaId) {
		return RelativeCaptchaUrls.url(captchaHandlerPath, SimpleCaptchaHttpCommand.GET_SCRIPT_INCLUDE.getValue(),
				captchaStyleName, captchaId);
	}

	public String getDefaultSoundIconUrl() {
		return captchaHandlerPath + "?get=" + SimpleCaptchaHttpCommand.GET_SOUND_ICON.getValue();
	}

	public String getDefaultReloadIconUrl() {
		return captchaHandlerPath + "?get=" + SimpleCaptchaHttpCommand.GET_RELOAD_ICON.getValue();
	}

	public String getLayoutStyleSheetUrl() {
		return captchaHandlerPath + "?get=" + SimpleCaptchaHttpCommand.GET_LAYOUT_STYLE_SHEET.getValue();
	}

	public String getSmallIconUrl(String iconUrl) {
		// "/botdetectcaptcha?get=sound-icon" becomes "/botdetectcaptcha?get=sound-small-icon", the
		// value of GET_SMALL_SOUND_ICON; applying getDisabledIconUrl to that gives
		// sound-small-disabled-icon.
		return RelativeCaptchaUrls.beforeIcon(iconUrl, "-small");
	}

	public String getDisabledIconUrl(String iconUrl) {
		return RelativeCaptchaUrls.beforeIcon(iconUrl, "-disabled");
	}
}
