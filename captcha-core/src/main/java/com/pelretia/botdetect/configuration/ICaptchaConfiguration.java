/*
 * Read-only contract for every captcha setting: code generation, image and sound output, tooltips
 * and help link, icon layout, client-side input behaviour and request handling. Image and sound
 * styles come back as lists of enum values, matching the comma-delimited parsing in ImageStyle and
 * SoundStyle. getCodeLength, isUseSmallIcons, isUseHorizontalIcons and getIconsDivWidth return
 * boxed types unlike their neighbours, so an implementation may answer null there, and unboxing
 * such a null into a primitive throws NullPointerException.
 */
package com.pelretia.botdetect.configuration;

import com.pelretia.botdetect.CodeStyle;
import com.pelretia.botdetect.HelpLinkMode;
import com.pelretia.botdetect.ImageColorMode;
import com.pelretia.botdetect.ImageFormat;
import com.pelretia.botdetect.ImageSize;
import com.pelretia.botdetect.ImageStyle;
import com.pelretia.botdetect.SoundFormat;
import com.pelretia.botdetect.SoundRegenerationMode;
import com.pelretia.botdetect.SoundStyle;

import java.awt.Color;
import java.util.List;

/**
 * Captcha settings, each getter answering the configured value or its default.
 */
public interface ICaptchaConfiguration {

	Integer getCodeLength();

	CodeStyle getCodeStyle();

	List<String> getDisallowedCodeSubstrings();

	int getCodeTimeout();

	boolean isTestModeEnabled();

	List<ImageStyle> getImageStyle();

	ImageSize getImageSize();

	ImageFormat getImageFormat();

	ImageColorMode getImageColorMode();

	/**
	 * Typed as java.awt.Color, whereas the file section keeps customDarkColor and customLightColor
	 * as plain strings, so an implementation has to convert them.
	 */
	Color getCustomDarkColor();

	Color getCustomLightColor();

	List<ImageStyle> getDisabledImageStyles();

	boolean isSoundEnabled();

	List<SoundStyle> getSoundStyle();

	SoundFormat getSoundFormat();

	SoundRegenerationMode getSoundRegenerationMode();

	boolean isWarnAboutMissingSoundPackages();

	List<SoundStyle> getDisabledSoundStyles();

	String getLocale();

	String getImageTooltip();

	String getSoundTooltip();

	String getReloadTooltip();

	String getHelpLinkText();

	String getHelpLinkUrl();

	boolean isReloadEnabled();

	Boolean isUseSmallIcons();

	Boolean isUseHorizontalIcons();

	String getSoundIconUrl();

	String getReloadIconUrl();

	Integer getIconsDivWidth();

	boolean isHelpLinkEnabled();

	HelpLinkMode getHelpLinkMode();

	String getAdditionalCssClasses();

	String getAdditionalInlineCss();

	boolean isAddCssInclude();

	boolean isAddScriptInclude();

	boolean isAutoUppercaseInput();

	boolean isAutoFocusInput();

	boolean isAutoClearInput();

	boolean isAutoReloadExpiredCaptchas();

	int getAutoReloadTimeout();

	int getSoundStartDelay();

	boolean isRemoteScriptEnabled();

	boolean isJavaScriptRequired();

	int getRequestFilterRepeatedRequestsAllowed();

	String getServletRequestPath();

	boolean isErrorLoggingEnabled();
}
