package com.pelretia.botdetect.web;

import com.pelretia.botdetect.internal.support.CaptchaDefaults;

/**
 * URLs of the captcha servlet relative to the page, as H?get=command&amp;c=..&amp;t=.. where H is
 * the handler path shared by all instances.
 */
public class RelativeCaptchaUrls implements ICaptchaUrlGenerator {

	/**
	 * Static, so every instance and CaptchaUrls share one path. volatile makes a new path visible
	 * to other threads.
	 */
	private static volatile String captchaHandlerPath = CaptchaDefaults.SERVLET_REQUEST_PATH;

	/**
	 * Sets the handler path every later URL is built with.
	 */
	public void setCaptchaHandlerPath(String captchaHandlerPath) {
		// Although this is an instance method, it changes the path for every instance.
		RelativeCaptchaUrls.captchaHandlerPath = captchaHandlerPath;
	}

	public String getCaptchaImageUrl(String captchaId, String instanceId) {
		return url(captchaHandlerPath, CaptchaHttpCommand.GET_IMAGE.getValue(), captchaId, instanceId);
	}

	public String getCaptchaSoundUrl(String captchaId, String instanceId) {
		return url(captchaHandlerPath, CaptchaHttpCommand.GET_SOUND.getValue(), captchaId, instanceId);
	}

	public String getScriptIncludeUrl(String captchaId, String instanceId) {
		return url(captchaHandlerPath, CaptchaHttpCommand.GET_SCRIPT_INCLUDE.getValue(), captchaId, instanceId);
	}

	public String getDefaultSoundIconUrl() {
		return captchaHandlerPath + "?get=" + CaptchaHttpCommand.GET_SOUND_ICON.getValue();
	}

	public String getDefaultReloadIconUrl() {
		return captchaHandlerPath + "?get=" + CaptchaHttpCommand.GET_RELOAD_ICON.getValue();
	}

	public String getLayoutStyleSheetUrl() {
		return captchaHandlerPath + "?get=" + CaptchaHttpCommand.GET_LAYOUT_STYLE_SHEET.getValue();
	}

	public String getSmallIconUrl(String iconUrl) {
		return beforeIcon(iconUrl, "-small");
	}

	public String getDisabledIconUrl(String iconUrl) {
		return beforeIcon(iconUrl, "-disabled");
	}

	static String url(String handlerPath, String command, String c, String t) {
		// Example: url("H", "image", "a", "b") gives "H?get=image&amp;c=a&amp;t=b".
		// SimpleRelativeCaptchaUrls uses it too.
		return handlerPath + "?get=" + command + "&amp;c=" + c + "&amp;t=" + t;
	}

	/**
	 * Inserts the part before the last "-icon"; a URL without one is returned as it is.
	 */
	static String beforeIcon(String iconUrl, String part) {
		// The last "-icon" is used, so an earlier one in the handler path is left alone.
		// "H?get=sound-icon" with "-small" gives "H?get=sound-small-icon". Small then disabled
		// gives "sound-small-disabled-icon", a command value. The other order gives
		// "sound-disabled-small-icon", which matches no command. A null iconUrl throws
		// NullPointerException.
		int index = iconUrl.lastIndexOf("-icon");
		return index < 0 ? iconUrl : iconUrl.substring(0, index) + part + iconUrl.substring(index);
	}
}
