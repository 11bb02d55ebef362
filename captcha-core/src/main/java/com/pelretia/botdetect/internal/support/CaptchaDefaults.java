/*
 * Gathers the built-in captcha settings as public constants. SimpleCaptchaDefaults extends this
 * class, so each constant can also be reached through that class name, which is how
 * SimpleRelativeCaptchaUrls reads the servlet path.
 */
package com.pelretia.botdetect.internal.support;

import com.pelretia.botdetect.CodeStyle;
import com.pelretia.botdetect.HelpLinkMode;
import com.pelretia.botdetect.ImageColorMode;
import com.pelretia.botdetect.ImageFormat;
import com.pelretia.botdetect.ImageSize;
import com.pelretia.botdetect.SoundFormat;
import com.pelretia.botdetect.SoundRegenerationMode;
import com.pelretia.botdetect.internal.support.i18n.Localization;

import java.awt.Color;

/**
 * Default captcha settings. The icon settings are null, so they are derived from the image size.
 */
public class CaptchaDefaults {

	/**
	 * Protected so that SimpleCaptchaDefaults can extend the class; no instance is needed, since
	 * every field is static.
	 */
	protected CaptchaDefaults() {
	}

	public static final Integer CODE_LENGTH = 5;
	public static final CodeStyle CODE_STYLE = CodeStyle.ALPHANUMERIC;
	/**
	 * Smallest and largest image size, each given as width then height: 20 x 20 and 500 x 200.
	 */
	public static final ImageSize MIN_IMAGE_SIZE = new ImageSize(20, 20);
	public static final ImageSize MAX_IMAGE_SIZE = new ImageSize(500, 200);
	public static final ImageFormat IMAGE_FORMAT = ImageFormat.JPEG;
	public static final ImageColorMode IMAGE_COLOR_MODE = ImageColorMode.NONE;
	public static final Color CUSTOM_DARK_COLOR = new Color(0x33, 0x33, 0x66);
	public static final Color CUSTOM_LIGHT_COLOR = new Color(0xEE, 0xEE, 0xF4);
	public static final SoundFormat SOUND_FORMAT = SoundFormat.WAV_PCM_16BIT_8KHZ;
	public static final SoundRegenerationMode SOUND_REGENERATION_MODE = SoundRegenerationMode.LIMITED;
	public static final String SOUND_PACKAGES_FOLDER = "/WEB-INF/sounds/";
	/**
	 * One shared Localization; its locale starts with "en", so isLocalizedPronunciationAvailable
	 * returns true for it.
	 */
	public static final Localization LOCALIZATION = new Localization("en-US");
	public static final Boolean USE_SMALL_ICONS = null;
	public static final Boolean USE_HORIZONTAL_ICONS = null;
	public static final String SOUND_ICON_URL = null;
	public static final String RELOAD_ICON_URL = null;
	public static final Integer ICONS_DIV_WIDTH = null;
	public static final HelpLinkMode HELP_LINK_MODE = HelpLinkMode.IMAGE;
	/**
	 * Starting handler path of both relative URL generators, until setCaptchaHandlerPath changes
	 * it.
	 */
	public static final String SERVLET_REQUEST_PATH = "/botdetectcaptcha";

	/**
	 * The key of the remote script service, which this project does not have; empty, so the
	 * remote-script token stays empty.
	 */
	public static final String REMOTE_TOKEN_PUBLIC_KEY = "";
}
