/*
 * Exposes one captchaStyle element's leaf values through four kinds of getters: raw strings for
 * settings that need further parsing (code length, code style, image and sound styles, disallowed
 * substrings, colours), enum values parsed case-insensitively, booleans, and integers. Missing or
 * unrecognised enum and boolean settings give null, whereas integer getters throw
 * NumberFormatException when their element is absent or not a number, so a caller wanting a
 * default has to catch it.
 */
package com.pelretia.botdetect.configuration.sections;

import com.pelretia.botdetect.HelpLinkMode;
import com.pelretia.botdetect.ImageColorMode;
import com.pelretia.botdetect.ImageFormat;
import com.pelretia.botdetect.SoundFormat;
import com.pelretia.botdetect.SoundRegenerationMode;

import org.w3c.dom.Element;

/**
 * One captchaStyle element: its name and the settings of the captcha style of that name, each a
 * leaf element named after its getter (codeLength, imageWidth, soundEnabled, ...).
 */
public class SimpleCaptchaStyleSection extends SimpleSection {

	public SimpleCaptchaStyleSection(Element element) {
		// Only childless elements are read, so anything nested deeper inside captchaStyle is
		// invisible here; with two codeLength elements, the first one's text is used.
		super(readLeafValues(element));
	}

	public String getName() {
		// Matched exactly and case-sensitively by getCaptchaStyleSectionByName, after the element
		// text has been trimmed.
		return getString("name");
	}

	public String getUserInputID() {
		return getString("userInputID");
	}

	public String getCodeLengthString() {
		// Kept as text rather than parsed with getInteger, so any value, numeric or not, passes
		// through here unchecked.
		return getString("codeLength");
	}

	public String getCodeStyleString() {
		return getString("codeStyle");
	}

	public String getDisallowedCodeSubstringsString() {
		return getString("disallowedCodeSubstrings");
	}

	public String getImageStyleString() {
		return getString("imageStyle");
	}

	public Integer getImageWidth() {
		// E.g. <imageWidth> 250 </imageWidth> yields 250, since the text is trimmed before
		// Integer.valueOf, while "250px" throws NumberFormatException.
		return getInteger("imageWidth");
	}

	public Integer getImageHeight() {
		return getInteger("imageHeight");
	}

	public ImageFormat getImageFormat() {
		// E.g. "png" or "Png" yields ImageFormat.PNG, while "tiff" yields null.
		return ImageFormat.parseString(getString("imageFormat"));
	}

	public ImageColorMode getImageColorMode() {
		return ImageColorMode.parseString(getString("imageColorMode"));
	}

	public String getCustomDarkColor() {
		// Colour left as a string; ICaptchaConfiguration exposes a Color, so conversion happens
		// outside this section.
		return getString("customDarkColor");
	}

	public String getCustomLightColor() {
		return getString("customLightColor");
	}

	public Boolean isSoundEnabled() {
		// E.g. "TRUE" gives true, while "yes" or "1" gives null.
		return getBoolean("soundEnabled");
	}

	public String getSoundStyleString() {
		return getString("soundStyle");
	}

	public SoundFormat getSoundFormat() {
		return SoundFormat.parseString(getString("soundFormat"));
	}

	public SoundRegenerationMode getSoundRegenerationMode() {
		return SoundRegenerationMode.parseString(getString("soundRegenerationMode"));
	}

	public String getLocale() {
		return getString("locale");
	}

	public String getImageTooltip() {
		return getString("imageTooltip");
	}

	public String getSoundTooltip() {
		return getString("soundTooltip");
	}

	public String getReloadTooltip() {
		return getString("reloadTooltip");
	}

	public String getHelpLinkText() {
		return getString("helpLinkText");
	}

	public String getHelpLinkUrl() {
		return getString("helpLinkUrl");
	}

	public Boolean isReloadEnabled() {
		return getBoolean("reloadEnabled");
	}

	public Boolean isUseSmallIcons() {
		return getBoolean("useSmallIcons");
	}

	public Boolean isUseHorizontalIcons() {
		return getBoolean("useHorizontalIcons");
	}

	public String getSoundIconUrl() {
		return getString("soundIconUrl");
	}

	public String getReloadIconUrl() {
		return getString("reloadIconUrl");
	}

	public Integer getIconsDivWidth() {
		return getInteger("iconsDivWidth");
	}

	public Integer getTabIndex() {
		return getInteger("tabIndex");
	}

	public Boolean isHelpLinkEnabled() {
		return getBoolean("helpLinkEnabled");
	}

	public HelpLinkMode getHelpLinkMode() {
		return HelpLinkMode.parseString(getString("helpLinkMode"));
	}

	public String getAdditionalCssClasses() {
		return getString("additionalCssClasses");
	}

	public String getAdditionalInlineCss() {
		return getString("additionalInlineCss");
	}

	public Boolean isAddCssInclude() {
		return getBoolean("addCssInclude");
	}

	public Boolean isAddScriptInclude() {
		return getBoolean("addScriptInclude");
	}

	public Boolean isAutoUppercaseInput() {
		return getBoolean("autoUppercaseInput");
	}

	public Boolean isAutoFocusInput() {
		return getBoolean("autoFocusInput");
	}

	public Boolean isAutoClearInput() {
		return getBoolean("autoClearInput");
	}

	public Boolean isAutoReloadExpiredCaptchas() {
		return getBoolean("autoReloadExpiredCaptchas");
	}

	public Integer getAutoReloadTimeout() {
		return getInteger("autoReloadTimeout");
	}

	public Integer getSoundStartDelay() {
		return getInteger("soundStartDelay");
	}

	public Boolean isRemoteScriptEnabled() {
		return getBoolean("remoteScriptEnabled");
	}
}
