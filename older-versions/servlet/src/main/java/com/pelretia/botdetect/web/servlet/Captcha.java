/*
 * Wraps a core captcha object for servlet pages. It holds per-page display options copied from the
 * configuration, hands code, image, sound and locale settings to the core object, and renders the
 * captcha's HTML, scripts and hidden fields. Setters for core settings each raise a matching
 * modified flag. save writes those flagged settings plus the current codes to the persistence
 * object, while load reads every setting back into a core object by captcha id. Validation reads
 * the typed input and the instance id from the request bound through setHttpServletRequest,
 * re-decodes the input as UTF-8 and passes both to the core object with a server or client origin.
 */
package com.pelretia.botdetect.web.servlet;

import com.pelretia.botdetect.CodeStyle;
import com.pelretia.botdetect.HelpLinkMode;
import com.pelretia.botdetect.ImageFormat;
import com.pelretia.botdetect.ImageSize;
import com.pelretia.botdetect.ImageStyle;
import com.pelretia.botdetect.JavaScriptHelper;
import com.pelretia.botdetect.PascalString;
import com.pelretia.botdetect.SoundFormat;
import com.pelretia.botdetect.SoundRegenerationMode;
import com.pelretia.botdetect.SoundStyle;
import com.pelretia.botdetect.UrlHelper;
import com.pelretia.botdetect.configuration.ICaptchaConfiguration;
import com.pelretia.botdetect.internal.core.CaptchaBase;
import com.pelretia.botdetect.internal.core.captchacode.validation.ValidationAttemptOrigin;
import com.pelretia.botdetect.internal.infrastructure.text.StringHelper;
import com.pelretia.botdetect.internal.support.helplink.HelpLinkHelper;
import com.pelretia.botdetect.internal.support.i18n.Localization;
import com.pelretia.botdetect.web.CaptchaUrls;
import com.pelretia.botdetect.web.HtmlHelper;
import com.pelretia.botdetect.web.ICaptchaUrlGenerator;
import com.pelretia.botdetect.web.servlet.persistence.CaptchaPersistence;
import com.pelretia.botdetect.web.servlet.persistence.PersistenceHelper;

import java.awt.Color;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.servlet.ServletContext;
import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.xml.bind.DatatypeConverter;

/**
 * Captcha object for the BotDetect Java JSP Captcha library.
 */
public class Captcha {
	
	/**
	 * Core object that owns the code, image, sound and locale settings; most getters and setters
	 * here delegate to it, and load and save move its state to and from persistence.
	 */
	private CaptchaBase captchaBase;
	private ICaptchaConfiguration captchaConfiguration;
	/**
	 * Store used by load, save and saveCaptchaCodes; every call on it passes the captcha id as the
	 * key.
	 */
	private CaptchaPersistence captchaPersistence;
	
	/**
	 * Name of the request parameter holding the typed code; getSubmittedUserInput reads it and the
	 * init script passes it to the client, and it stays null until setUserInputID is called.
	 */
	private String userInputID;
	/**
	 * Custom tooltip texts; when StringHelper.hasValue rejects one, its getter falls back to the
	 * localized text of the current locale.
	 */
	private String imageTooltip;
	private String soundTooltip;
	private String reloadTooltip;
	
	private String helpLinkText;
	private String helpLinkUrl;
	private boolean reloadEnabled;
	
	/**
	 * useSmallIcons, useHorizontalIcons and iconsDivWidth are boxed so null can mean unset; their
	 * getters then derive the value from the image height instead of a stored choice.
	 */
	private Boolean useSmallIcons;
	private Boolean useHorizontalIcons;
	private String soundIconUrl;
	private String reloadIconUrl;
	private Integer iconsDivWidth;
	
	private String additionalCssClasses;
	private String additionalInlineCss;
	private boolean addCssInclude;
	private boolean addScriptInclude;
	private boolean addInitScript;
	private boolean autoFocusInput;
	private boolean autoClearInput;
	private boolean autoUppercaseInput;
	private boolean autoReloadExpiredCaptchas;
	private int autoReloadTimeout;
	private int soundStartDelay;
	private boolean remoteScriptEnabled;
	
	/**
	 * Sentinel meaning no tab index was chosen; isTabIndexSet compares against it, and rendering
	 * then omits the tabindex attribute on the links it writes.
	 */
	static final int TAB_INDEX_NOT_SET = -255;
	
	private int tabIndex;
	
	/**
	 * One flag per core setting, raised by its setter (setLocale and setLocalization share the
	 * locale flag); save writes a setting to persistence only when its flag is true and skips the
	 * rest.
	 */
	protected boolean isCodeLengthModified = false;
	protected boolean isCodeStyleModified = false;
	protected boolean isCodeTimeoutModified = false;
	protected boolean isCustomDarkColorModified = false;
	protected boolean isCustomLightColorModified = false;
	protected boolean isDisallowedCodeSubstringsModified = false;
	protected boolean isHelpLinkEnabledModified = false;
	protected boolean isHelpLinkModeModified = false;
	protected boolean isImageFormatModified = false;
	protected boolean isImageStyleModified = false;
	protected boolean isImageSizeModified = false;
	protected boolean isLocaleModified = false;
	protected boolean isSoundEnabledModified = false;
	protected boolean isSoundFormatModified = false;
	protected boolean isSoundRegenerationModeModified = false;
	protected boolean isSoundStyleModified = false;
	
	
	/**
	 * Request of the current call; validation, isSubmit, the remote-script check and the session
	 * lookup read from it, so it has to be bound (the static load does this) before those are
	 * used.
	 */
	private HttpServletRequest httpRequest;
	/**
	 * Builds image, sound, icon and script URLs; it starts as the relative generator, and the
	 * render methods prefix its results with the context path.
	 */
	private ICaptchaUrlGenerator urls;
	/**
	 * Used both as the sound link tooltip and as the visible text of the disabled sound link when
	 * the locale's pronunciation package is absent and warnings are on.
	 */
	public static final String MISSING_SOUND_PACKAGE_TOOLTIP = "<em>Captcha sound is enabled, but the pronunciation sound package " +
			"required for the current locale can not be found.</em>\n" +
			"<em>To enable Captcha sound for this locale, please deploy the " +
			"appropriate sound package from the <code>\\BotDetectSounds\\</code> folder in the <code>\\WEB-INF\\</code> folder " + 
			"of your application. For example, use <code>Pronunciation_English_GB.bdsp</code> for " +
			"British English Captcha sounds.</em>\n" +
			"<em>To disable this warning and remove the sound icon for the current Captcha locale, set parameter <code>BDC_warnAboutMissingSoundPackages</code> " +
			"to <code>false</code> in the <code>web.xml</code> application file. To remove the sound icon for all " +
			"locales, simply set <code>web.xml</code> parameter <code>BDC_soundEnabled</code> to <code>false</code>.</em>";
	
	/**
	 * Keeps the first non-digit character of a version part and the digits after it, dropping the
	 * non-digits in between: "0rc1" becomes "0r1", since group one is r, the lazy group two is c
	 * and group three is 1. A part made only of digits is left unchanged.
	 */
	private static final String FIRST_ALPHA_ONLY_PATTERN = "([^\\d])([^\\d]*?)(\\d+)";
	
	/**
	 * Copies every display default from the configuration into fields, so per-page setters
	 * override them on this instance only; the tab index starts unset and URLs start relative.
	 */
	public Captcha(String captchaId, ICaptchaConfiguration config, CaptchaPersistence persistence)
	{
		this.captchaBase = new CaptchaBase(captchaId, config);
		this.captchaConfiguration = config;
		this.captchaPersistence = persistence;
		
		this.imageTooltip = config.getImageTooltip();
		this.soundTooltip = config.getSoundTooltip();
		this.reloadTooltip = config.getReloadTooltip();
		
		this.helpLinkText = config.getHelpLinkText();
		this.helpLinkUrl = config.getHelpLinkUrl();
		this.reloadEnabled = config.isReloadEnabled();
		
		this.useSmallIcons = config.isUseSmallIcons();
		this.useHorizontalIcons = config.isUseHorizontalIcons();
		this.soundIconUrl = config.getSoundIconUrl();
		this.reloadIconUrl = config.getReloadIconUrl();
		this.iconsDivWidth = config.getIconsDivWidth();
		
		this.additionalCssClasses = config.getAdditionalCssClasses();
		this.additionalInlineCss = config.getAdditionalInlineCss();
		this.addCssInclude = config.isAddCssInclude();
		this.addScriptInclude = config.isAddScriptInclude();
		this.addInitScript = config.isAddInitScript();
		this.autoFocusInput = config.isAutoFocusInput();
		this.autoClearInput = config.isAutoClearInput();
		this.autoUppercaseInput = config.isAutoUppercaseInput();
		this.autoReloadExpiredCaptchas = config.isAutoReloadExpiredCaptchas();
		
		this.autoReloadTimeout = config.getAutoReloadTimeout();
		this.soundStartDelay = config.getSoundStartDelay();
		this.remoteScriptEnabled = config.isRemoteScriptEnabled();
		
		this.tabIndex = TAB_INDEX_NOT_SET;
		
		this.urls = CaptchaUrls.getRelative();
	}
	
	public CaptchaBase getCaptchaBase()
	{
		return captchaBase;
	}
	
	public String getCaptchaId()
	{
		return captchaBase.getCaptchaId();
	}
	
	public String getCurrentInstanceId()
	{
		return captchaBase.getInstanceId();
	}
	
	public String getUserInputID() {
		return userInputID;
	}

	public void setUserInputID(String userInputID) {
		this.userInputID = userInputID;
	}
	
	public int getCodeLength() {
		return captchaBase.getCodeLength();
	}
	
	public void setCodeLength(int codeLength) {
		captchaBase.setCodeLength(codeLength);
		isCodeLengthModified = true;
	}
	
	public CodeStyle getCodeStyle()
	{
		return captchaBase.getCodeStyle();
	}

	public void setCodeStyle(CodeStyle codeStyle)
	{
		captchaBase.setCodeStyle(codeStyle);
		isCodeStyleModified = true;
	}
	
	/**
	 * Both this and the list form raise the same flag, so save writes the disallowed substrings
	 * whichever form set them.
	 */
	public void setDisallowedCodeSubstringsCsv(String disallowedCodeSubstringsCsv)
	{
		captchaBase.setDisallowedCodeSubstringsCsv(disallowedCodeSubstringsCsv);
		isDisallowedCodeSubstringsModified = true;
	}
	
	public void setDisallowedCodeSubstringsList(List<String> disallowedCodeSubstringsList)
	{
		captchaBase.setDisallowedCodeSubstringsList(disallowedCodeSubstringsList);
		isDisallowedCodeSubstringsModified = true;
	}
	
	public int getCodeTimeout()
	{
		return captchaBase.getCodeTimeout();
	}

	public void setCodeTimeout(int codeTimeout)
	{
		captchaBase.setCodeTimeout(codeTimeout);
		isCodeTimeoutModified = true;
	}
	
	public List<ImageStyle> getImageStyle()
	{
		return captchaBase.getImageStyle();
	}
	
	/**
	 * Wraps a single style in a one-element list so both overloads end in the list setter and
	 * raise the same flag; null goes on as a null list, and the cast is what picks the list
	 * overload, since a bare null would be ambiguous.
	 */
	public void setImageStyle(ImageStyle imageStyle)
	{
		if (imageStyle != null) {
			List<ImageStyle> imageStyleList = new ArrayList<ImageStyle>();
			imageStyleList.add(imageStyle);
			setImageStyle(imageStyleList);
		} else {
			setImageStyle((List<ImageStyle>)null);
		}
	}
	
	public void setImageStyle(List<ImageStyle> imageStyle)
	{
		captchaBase.setImageStyle(imageStyle);
		isImageStyleModified = true;
	}
	
	public ImageSize getImageSize()
	{
		return captchaBase.getImageSize();
	}
	
	public void setImageSize(ImageSize imageSize)
	{
		captchaBase.setImageSize(imageSize);
		isImageSizeModified = true;
	}

	public ImageFormat getImageFormat()
	{
		return captchaBase.getImageFormat();
	}
	
	public void setImageFormat(ImageFormat imageFormat)
	{
		captchaBase.setImageFormat(imageFormat);
		isImageFormatModified = true;
	}
	
	public Color getCustomDarkColor()
	{
		return captchaBase.getCustomDarkColor();
	}

	public void setCustomDarkColor(Color customDarkColor)
	{
		captchaBase.setCustomDarkColor(customDarkColor);
		isCustomDarkColorModified = true;
	}

	public Color getCustomLightColor()
	{
		return captchaBase.getCustomLightColor();
	}

	public void setCustomLightColor(Color customLightColor)
	{
		captchaBase.setCustomLightColor(customLightColor);
		isCustomLightColorModified = true;
	}
	
	public boolean isSoundEnabled()
	{
		return captchaBase.isSoundEnabled();
	}
	
	public void setSoundEnabled(boolean soundEnabled)
	{
		captchaBase.setSoundEnabled(soundEnabled);
		isSoundEnabledModified = true;
	}
	
	public List<SoundStyle> getSoundStyle()
	{
		return captchaBase.getSoundStyle();
	}
	
	/**
	 * Same wrapping as setImageStyle: one style becomes a one-element list, and null reaches the
	 * list overload through the cast.
	 */
	public void setSoundStyle(SoundStyle soundStyle)
	{
		if (soundStyle != null) {
			List<SoundStyle> soundStyleList = new ArrayList<SoundStyle>();
			soundStyleList.add(soundStyle);
			setSoundStyle(soundStyleList);
		} else {
			setSoundStyle((List<SoundStyle>)null);
		}
	}
	
	public void setSoundStyle(List<SoundStyle> soundStyle)
	{
		captchaBase.setSoundStyle(soundStyle);
		isSoundStyleModified = true;
	}
	
	public SoundFormat getSoundFormat()
	{
		return captchaBase.getSoundFormat();
	}
	
	public void setSoundFormat(SoundFormat soundFormat)
	{
		captchaBase.setSoundFormat(soundFormat);
		isSoundFormatModified = true;
	}
	
	public SoundRegenerationMode getSoundRegenerationMode()
	{
		return captchaBase.getSoundRegenerationMode();
	}

	public void setSoundRegenerationMode(SoundRegenerationMode soundRegenerationMode)
	{
		captchaBase.setSoundRegenerationMode(soundRegenerationMode);
		isSoundRegenerationModeModified = true;
	}
	
	/**
	 * True only for LIMITED; it is passed to the client init script as its last argument.
	 */
	public boolean isLimitSoundRegeneration()
	{
		return (SoundRegenerationMode.LIMITED == getSoundRegenerationMode());
	}
	
	public String getLocale()
	{
		return captchaBase.getLocale();
	}
	
	public void setLocale(String locale)
	{
		captchaBase.setLocale(locale);
		isLocaleModified = true;
	}
	
	public Localization getLocalization()
	{
		return captchaBase.getLocalization();
	}

	/**
	 * Raises the locale flag as well, so save stores the locale through getLocale() after this
	 * call.
	 */
	public void setLocalization(Localization localization)
	{
		captchaBase.setLocalization(localization);
		isLocaleModified = true;
	}
	
	/**
	 * When StringHelper.hasValue rejects the custom text, the localized tooltip of the current
	 * locale is returned instead.
	 */
	public String getImageTooltip()
	{
		if (StringHelper.hasValue(imageTooltip))
			return imageTooltip;
		else
			return captchaBase.getLocalization().getImageTooltip();
	}
	
	public void setImageTooltip(String imageTooltip)
	{
		this.imageTooltip = imageTooltip;
	}
	
	/**
	 * The missing-package warning takes precedence over any custom tooltip, but only when warnings
	 * are on; otherwise a custom text beats the localized default.
	 */
	public String getSoundTooltip()
	{
		if (isSoundPackageMissing() && captchaConfiguration.isWarnAboutMissingSoundPackages())
			return MISSING_SOUND_PACKAGE_TOOLTIP;
		else if (StringHelper.hasValue(soundTooltip))
			return soundTooltip;
		else
			return captchaBase.getLocalization().getSoundTooltip();
	}
	
	public void setSoundTooltip(String soundTooltip)
	{
		this.soundTooltip = soundTooltip;
	}
	
	public boolean isCaptchaSoundAvailable()
	{
		return captchaBase.getLocalization().isLocalizedPronunciationAvailable();
	}
	
	/**
	 * True when sound is on but the locale has no pronunciation data; the sound tooltip and icon
	 * switch to their warning forms only when warnings are also enabled.
	 */
	public boolean isSoundPackageMissing()
	{
		return isSoundEnabled() && !isCaptchaSoundAvailable();
	}
	
	public String getReloadTooltip()
	{
		if (StringHelper.hasValue(reloadTooltip))
			return reloadTooltip;
		else
			return captchaBase.getLocalization().getReloadTooltip();
	}
	
	public void setReloadTooltip(String reloadTooltip)
	{
		this.reloadTooltip = reloadTooltip;
	}

	/**
	 * The default text is chosen from the image width, so changing the image size can change the
	 * default caption.
	 */
	public String getHelpLinkText()
	{
		if (StringHelper.hasValue(helpLinkText))
			return helpLinkText;
		else
			return HelpLinkHelper.getDefaultHelpLinkText(getImageSize().getWidth());
	}
	
	/**
	 * Text rejected by HelpLinkHelper is dropped silently and the previous value stays.
	 */
	public void setHelpLinkText(String helpLinkText)
	{
		if (HelpLinkHelper.isValidCustomHelpLinkText(helpLinkText))
		{
			this.helpLinkText = helpLinkText;
		}
	}
	
	public String getHelpLinkUrl()
	{
		// Built from the current localization.
		return HelpLinkHelper.getDefaultHelpLinkUrl(captchaBase.getLocalization());
	}
	
	public void setHelpLinkUrl(String helpLinkUrl)
	{
		this.helpLinkUrl = UrlHelper.resolveUserSetUrl(helpLinkUrl);
	}

	public boolean isReloadEnabled()
	{
		return reloadEnabled;
	}
	
	public void setReloadEnabled(boolean reloadEnabled)
	{
		this.reloadEnabled = reloadEnabled;
	}
	
	/**
	 * The icons column exists when either reload or sound is on; this decides the extra total
	 * width and how the image div closes its comment.
	 */
	public boolean isRenderIcons()
	{
		return isReloadEnabled() || isSoundEnabled();
	}
	
	/**
	 * Without an explicit choice, images under 50 px high get small icons: a height of 40 gives
	 * true, and 50 gives false.
	 */
	public boolean isUseSmallIcons()
	{
		if (useSmallIcons != null)
			return useSmallIcons;
		else
			return getImageSize().getHeight() < 50;
	}
	
	public void setUseSmallIcons(boolean useSmallIcons)
	{
		this.useSmallIcons = useSmallIcons;
	}
	
	/**
	 * Without an explicit choice, horizontal layout applies below 40 px: a height of 35 lays the
	 * icons side by side, while 40 stacks them.
	 */
	public boolean isUseHorizontalIcons()
	{
		if (useHorizontalIcons != null)
			return useHorizontalIcons;
		else
			return getImageSize().getHeight() < 40;
	}
	
	public void setUseHorizontalIcons(boolean useHorizontalIcons)
	{
		this.useHorizontalIcons = useHorizontalIcons;
	}
	
	/**
	 * A custom URL is used as given, while the default is swapped for its small variant when small
	 * icons apply. Either one is then swapped for the disabled variant when the sound package is
	 * missing and warnings are on. The result has no context path; callers prepend it.
	 */
	public String getSoundIconUrl()
	{
		String soundIcon;
		if (StringHelper.hasValue(this.soundIconUrl)) {
			soundIcon = this.soundIconUrl;
		}
		else {
			soundIcon = urls.getDefaultSoundIconUrl();
			if(isUseSmallIcons()) {
				soundIcon = urls.getSmallIconUrl(soundIcon);
			}
		}
		if (isSoundPackageMissing() && captchaConfiguration.isWarnAboutMissingSoundPackages()) {
			soundIcon = urls.getDisabledIconUrl(soundIcon);
		}
		return soundIcon;
	}
	
	public void setSoundIconUrl(String soundIconUrl)
	{
		this.soundIconUrl = UrlHelper.resolveUserSetUrl(soundIconUrl);
	}
	
	/**
	 * Works like getSoundIconUrl without the disabled variant: a custom URL wins, otherwise the
	 * default is used, switched to its small form for small icons.
	 */
	public String getReloadIconUrl()
	{
		String reloadIcon;
		if (StringHelper.hasValue(this.reloadIconUrl)) {
			reloadIcon = this.reloadIconUrl;
		}
		else {
			reloadIcon = urls.getDefaultReloadIconUrl();
			if(isUseSmallIcons()) {
				reloadIcon = urls.getSmallIconUrl(reloadIcon);
			}
		}
		return reloadIcon;
	}
	
	public void setReloadIconUrl(String reloadIconUrl)
	{
		this.reloadIconUrl = UrlHelper.resolveUserSetUrl(reloadIconUrl);
	}
	
	/**
	 * An unset width is derived from icon size: horizontal small icons give 2 × 17 + 8 = 42 px,
	 * and one vertical regular icon gives 22 + 2 = 24 px.
	 */
	public int getIconsDivWidth()
	{
		if (iconsDivWidth != null)
			return iconsDivWidth;
		else
		{
			if (isUseHorizontalIcons())
			{
				// show two horizontal icons
				return 2 * getIconSizeDefault() + 8;
			}
			else
			{
				// show one vertical icon
				return getIconSizeDefault() + 2;
			}
		}
	}
	
	public void setIconsDivWidth(int iconsDivWidth)
	{
		this.iconsDivWidth = iconsDivWidth;
	}
	
	/**
	 * Icon edge in pixels, 17 for small and 22 for regular icons; getIconsDivWidth builds its
	 * default on it.
	 */
	protected int getIconSizeDefault()
	{
		if (isUseSmallIcons())
			return 17;
		else
			return 22;
	}
	
	public boolean isHelpLinkEnabled()
	{
		// always true, so the help link markup is always rendered
		return true;
	}
	
	public void setHelpLinkEnabled(boolean enabled)
	{
		this.captchaBase.setHelpLinkEnabled(enabled);
		isHelpLinkEnabledModified = true;
	}
	
	public HelpLinkMode getHelpLinkMode()
	{
		return this.captchaBase.getHelpLinkMode();
	}
	
	public void setHelpLinkMode(HelpLinkMode mode)
	{
		this.captchaBase.setHelpLinkMode(mode);
		isHelpLinkModeModified = true;
	}
	
	// image height decreased by 10px to make room for 10px-high help link
	protected int getAdjustedHeight()
	{
		// A 50 px image gives 40 here, and the 10 px text link below fills the remaining height.
		return this.captchaBase.getImageSize().getHeight() - 10;
	}
	
	protected int getHelpLinkHeight()
	{
		// Must match the 10 subtracted in getAdjustedHeight, or the shortened image and the text
		// link no longer add up to the image height.
		return 10;
	}
	
	protected int getHelpLinkFontSize()
	{
		return 9;
	}
	
	public int getTabIndex()
	{
		return tabIndex;
	}
	
	public void setTabIndex(int tabIndex)
	{
		this.tabIndex = tabIndex;
	}
	
	public boolean isTabIndexSet()
	{
		// True once setTabIndex gives any value other than -255; -1 counts as set and is written
		// as tabindex="-1", but it is never advanced.
		return TAB_INDEX_NOT_SET != tabIndex;
	}
	
	public String getAdditionalCssClasses()
	{
		return additionalCssClasses;
	}
	
	public void setAdditionalCssClasses(String additionalCssClasses)
	{
		this.additionalCssClasses = additionalCssClasses;
	}
	
	public String getAdditionalInlineCss()
	{
		return additionalInlineCss;
	}
	
	public void setAdditionalInlineCss(String additionalInlineCss)
	{
		this.additionalInlineCss = additionalInlineCss;
	}
	
	public boolean isAddCssInclude()
	{
		return addCssInclude;
	}
	
	public void setAddCssInclude(boolean addCssInclude)
	{
		this.addCssInclude = addCssInclude;
	}
	
	/**
	 * Image width plus, when icons are shown, 4 + 2 fixed pixels and the icons column: a 250 px
	 * image with one vertical regular icon gives 250 + 6 + 24 = 280 px.
	 */
	public int getTotalWidth()
	{
		int width = getImageSize().getWidth();
		
		if(isRenderIcons()) {
			width = width + 4 + 2 + getIconsDivWidth();
		}
		
		return width;
	}
	
	/**
	 * Icons only add width, so the total height is just the image height.
	 */
	public int getTotalHeight()
	{
		return getImageSize().getHeight();
	}
	
	public boolean isAddScriptInclude()
	{
		return addScriptInclude;
	}
	
	public void setAddScriptInclude(boolean addScriptInclude)
	{
		this.addScriptInclude = addScriptInclude;
	}
	
	/**
	 * The generator's script URL gets the context path prefixed here.
	 */
	public String getScriptIncludeMarkup(String contextPath)
	{
		return HtmlHelper.scriptInclude(contextPath + urls.getScriptIncludeUrl());
	}
	
	public boolean isAddInitScript()
	{
		return addInitScript;
	}
	
	public void setAddInitScript(boolean addInitScript)
	{
		this.addInitScript = addInitScript;
	}
	
	public boolean isAutoUppercaseInput()
	{
		return autoUppercaseInput;
	}
	
	public void setAutoUppercaseInput(boolean autoUppercaseInput)
	{
		this.autoUppercaseInput = autoUppercaseInput;
	}
	
	public boolean isAutoFocusInput()
	{
		return autoFocusInput;
	}
	
	public void setAutoFocusInput(boolean autoFocusInput)
	{
		this.autoFocusInput = autoFocusInput;
	}
	
	public boolean isAutoClearInput()
	{
		return autoClearInput;
	}
	
	public void setAutoClearInput(boolean autoClearInput)
	{
		this.autoClearInput = autoClearInput;
	}
	
	public boolean isAutoReloadExpiredCaptchas()
	{
		return autoReloadExpiredCaptchas;
	}
	
	public void setAutoReloadExpiredCaptchas(boolean autoReloadExpiredCaptchas)
	{
		this.autoReloadExpiredCaptchas = autoReloadExpiredCaptchas;
	}
	
	public int getAutoReloadTimeout()
	{
		return autoReloadTimeout;
	}
	
	public void setAutoReloadTimeout(int autoReloadTimeout)
	{
		this.autoReloadTimeout = autoReloadTimeout;
	}
	
	public int getSoundStartDelay()
	{
		return soundStartDelay;
	}
	
	public void setSoundStartDelay(int soundStartDelay)
	{
		this.soundStartDelay = soundStartDelay;
	}
	
	public boolean isRemoteScriptEnabled()
	{
		// the remoteScriptEnabled setting is not consulted; any non-local request gets the remote script
		if (!HttpHelper.isLocalRequest(httpRequest)) {
			return true;
		}
		return false;
	}

	public void setRemoteScriptEnabled(boolean remoteScriptEnabled)
	{
		this.remoteScriptEnabled = remoteScriptEnabled;
	}
	
	/**
	 * Must be called before validation, isSubmit or rendering that checks for the remote script;
	 * the static load does this for the captchas it returns.
	 */
	public void setHttpServletRequest(HttpServletRequest httpRequest)
	{
		this.httpRequest = httpRequest;
	}
	
	public ICaptchaUrlGenerator getUrlGenerator() {
		return urls;
	}
	
	public void setUrlGenerator(ICaptchaUrlGenerator urls) {
		this.urls = urls;
	}
	
	/**
	 * Image and sound URLs are built from the captcha id together with the current instance id,
	 * and the render methods prefix them with the context path.
	 */
	public String getCaptchaImageUrl()
	{
		return urls.getCaptchaImageUrl(getCaptchaId(), getCurrentInstanceId());
	}

	public String getCaptchaSoundUrl()
	{
		return urls.getCaptchaSoundUrl(getCaptchaId(), getCurrentInstanceId());
	}
	
	public String getImageClientId()
	{
		return getCaptchaId() + "_CaptchaImage";
	}

	public String getAudioPlaceholderClientId()
	{
	  return getCaptchaId() + "_AudioPlaceholder";
	}
	
	public String getValidatingInstanceKey()
	{
		// Name of the hidden field written by renderHiddenFields and read back on submit: a
		// captcha id "loginCaptcha" gives "BDC_VCID_loginCaptcha".
		return "BDC_VCID_" + getCaptchaId();
	}
	
	public String getValidatingInstanceId()
	{
		// Returns null when the request lacks the field, for example on a first page view.
		return httpRequest.getParameter(getValidatingInstanceKey());
	}
	
	public String getSubmittedUserInput()
	{
		// Reads the parameter named by userInputID and re-decodes it as UTF-8 through
		// getUserInputUTF8.
		return getUserInputUTF8(httpRequest, httpRequest.getParameter(getUserInputID()));
	}
	
	public boolean isSubmit()
	{
		// very simple check to see if this is a Captcha submit request
		// checks if this.getValidatingInstanceId() looks like a CaptchaBase.instanceId
		boolean isSubmit = false;
		String vcid = getValidatingInstanceId();
		
		// validating instance id provided?
		if (StringHelper.hasValue(vcid))
		{
			// Only letters, digits and underscore pass: "a1_b" counts as a submit and "a-1" does
			// not; a missing or empty value never reaches this check.
			isSubmit = vcid.matches("^(\\w+)$");
		}
		
		return isSubmit;
	}
	
	public void initialize() {
		// Loads the stored settings of this captcha id into this instance's own core object.
		this.load(this);
	}
	
	public void load(Captcha captchaToLoadInto) {
		// Fills the target's core object from persistence for the target's id, codes first and
		// locale last, and reads every setting regardless of the modified flags.
		String captchaId = captchaToLoadInto.getCaptchaId();
		
		captchaPersistence.loadCodeCollection(captchaToLoadInto.getCaptchaBase(), captchaId);
		captchaPersistence.loadCodeLength(captchaToLoadInto.getCaptchaBase(), captchaId);
		captchaPersistence.loadCodeStyle(captchaToLoadInto.getCaptchaBase(), captchaId);
		captchaPersistence.loadCodeTimeout(captchaToLoadInto.getCaptchaBase(), captchaId);
		captchaPersistence.loadDisallowedCodeSubstrings(captchaToLoadInto.getCaptchaBase(), captchaId);
		captchaPersistence.loadImageStyle(captchaToLoadInto.getCaptchaBase(), captchaId);
		captchaPersistence.loadImageFormat(captchaToLoadInto.getCaptchaBase(), captchaId);
		captchaPersistence.loadImageSize(captchaToLoadInto.getCaptchaBase(), captchaId);
		captchaPersistence.loadCustomLightColor(captchaToLoadInto.getCaptchaBase(), captchaId);
		captchaPersistence.loadCustomDarkColor(captchaToLoadInto.getCaptchaBase(), captchaId);
		captchaPersistence.loadSoundEnabled(captchaToLoadInto.getCaptchaBase(), captchaId);
		captchaPersistence.loadSoundStyle(captchaToLoadInto.getCaptchaBase(), captchaId);
		captchaPersistence.loadSoundFormat(captchaToLoadInto.getCaptchaBase(), captchaId);
		captchaPersistence.loadSoundRegenerationMode(captchaToLoadInto.getCaptchaBase(), captchaId);
		captchaPersistence.loadHelpLinkEnabled(captchaToLoadInto.getCaptchaBase(), captchaId);
		captchaPersistence.loadHelpLinkMode(captchaToLoadInto.getCaptchaBase(), captchaId);
		captchaPersistence.loadLocale(captchaToLoadInto.getCaptchaBase(), captchaId);
	}
	
	public void save(Captcha source) {
		// Codes are always written; each other setting is written only when its flag on source is
		// set. The flags are not cleared here, so a later save writes the same settings again.
		String captchaId = source.getCaptchaId();
		source.saveCaptchaCodes(source);
		
		if(source.isCodeLengthModified) {
			captchaPersistence.saveCodeLength(captchaId, source.getCaptchaBase().getCodeLengthNullable());
		}
		if(source.isCodeStyleModified) {
			captchaPersistence.saveCodeStyle(captchaId, source.getCodeStyle());
		}
		if(source.isCodeTimeoutModified) {
			captchaPersistence.saveCodeTimeout(captchaId, source.getCaptchaBase().getCodeTimeout());
		}
		if(source.isDisallowedCodeSubstringsModified) {
			captchaPersistence.saveDisallowedCodeSubstrings(captchaId, source.getCaptchaBase().getDisallowedCodeSubstrings());
		}
		if(source.isImageStyleModified) {
			captchaPersistence.saveImageStyle(captchaId, source.getCaptchaBase().getImageStyle());
		}
		if(source.isImageFormatModified) {
			captchaPersistence.saveImageFormat(captchaId, source.getImageFormat());
		}
		if(source.isImageSizeModified) {
			captchaPersistence.saveImageSize(captchaId, source.getCaptchaBase().getImageSize());
		}
		if(source.isCustomLightColorModified) {
			captchaPersistence.saveCustomLightColor(captchaId, source.getCaptchaBase().getCustomLightColor());
		}
		if(source.isCustomDarkColorModified) {
			captchaPersistence.saveCustomDarkColor(captchaId, source.getCaptchaBase().getCustomDarkColor());
		}
		if(source.isSoundEnabledModified) {
			captchaPersistence.saveSoundEnabled(captchaId, source.getCaptchaBase().isSoundEnabled());
		}
		if(source.isSoundStyleModified) {
			captchaPersistence.saveSoundStyle(captchaId, source.getCaptchaBase().getSoundStyle());
		}
		if(source.isSoundFormatModified) {
			captchaPersistence.saveSoundFormat(captchaId, source.getSoundFormat());
		}
		if(source.isSoundRegenerationModeModified) {
			captchaPersistence.saveSoundRegenerationMode(captchaId, source.getSoundRegenerationMode());
		}
		if(source.isHelpLinkEnabledModified) {
			captchaPersistence.saveHelpLinkEnabled(captchaId, source.isHelpLinkEnabled());
		}
		if(source.isHelpLinkModeModified) {
			captchaPersistence.saveHelpLinkMode(captchaId, source.getHelpLinkMode());
		}
		if(source.isLocaleModified) {
			captchaPersistence.saveLocale(captchaId, source.getLocale());
		}
	}
	
	public void saveCaptchaCodes(Captcha source) {
		// Writes the core object's code collection under the captcha id; save calls this
		// unconditionally.
		String captchaId = source.getCaptchaId();
		captchaPersistence.saveCodeCollection(captchaId, source.getCaptchaBase().getCodeCollection());
	}
	
	public static Captcha load(ServletRequest servletRequest, String captchaId)
	{
		// Returns null for an id that StringHelper.hasValue rejects; otherwise it loads through
		// the request's JSP persistence and binds the request, which validation and rendering
		// read. The cast means the request must be an HttpServletRequest.
		if (!StringHelper.hasValue(captchaId)) {
			return null;
		}
		
		HttpServletRequest httpServletRequest = (HttpServletRequest)servletRequest;
		Captcha captcha = PersistenceHelper.getJspPersistence(httpServletRequest).load(captchaId);
		captcha.setHttpServletRequest(httpServletRequest);
		
		return captcha;
	}
	
	public String getInitScriptMarkup()
	{
		// Arguments are positional, so reordering them changes what the client Init call receives;
		// strings and booleans go through JavaScriptHelper, while the three timing values are
		// written as plain integers.
		String script = String.format("     BotDetect.Init(%s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s);",
				JavaScriptHelper.string(getCaptchaId()),
				JavaScriptHelper.string(getCurrentInstanceId()),
				JavaScriptHelper.string(getUserInputID()),
				JavaScriptHelper.bool(isAutoUppercaseInput()),
				JavaScriptHelper.bool(isAutoFocusInput()),
				JavaScriptHelper.bool(isAutoClearInput()),
				JavaScriptHelper.bool(isAutoReloadExpiredCaptchas()),
				getCodeTimeout(),
				getAutoReloadTimeout(),
				getSoundStartDelay(),
				JavaScriptHelper.bool(isLimitSoundRegeneration()));

		return HtmlHelper.scriptFragment(script);
	}
	
	public String getRemoteScriptIncludeMarkup()
	{
		// Builds an encoded identifier from fixed fields, the library version, a session hash, the
		// locale and the image size. It returns a script fragment that inserts an async remote
		// script carrying that identifier, wrapped in try/catch so any error in the insertion is
		// swallowed.
		StringBuilder ticket = new StringBuilder();
		
		// leading fixed fields
		PascalString.append(ticket, "0");
		PascalString.append(ticket, "3");
		PascalString.append(ticket, "0");
		
		// add product version
		String version = (String)CaptchaBase.getProductInfo().get("version");
		// The version value must be a String with at least three dot-separated parts, since parts
		// 0 to 2 are read directly.
		String[] versionParts = version.split("\\.");
		
		String majorVersion = versionParts[0].replaceAll(FIRST_ALPHA_ONLY_PATTERN, "$1$3");
		String minorVersion = versionParts[1].replaceAll(FIRST_ALPHA_ONLY_PATTERN, "$1$3");
		String patchVersion = versionParts[2].replaceAll(FIRST_ALPHA_ONLY_PATTERN, "$1$3");
		
		PascalString.append(ticket, majorVersion);
		PascalString.append(ticket, minorVersion);
		PascalString.append(ticket, patchVersion);
		
		// 1) read session ID and salt
		String sessionId = "UNKNOWN";
		String sessionSalt = null;
		HttpSession session = null;
		
		// HttpServletRequest.getSession() creates a session when none exists, so with a bound
		// request the salt can be stored for later renders; without a request the id stays
		// "UNKNOWN" and a fresh salt is used each time.
		if(httpRequest != null) {
			session = httpRequest.getSession();
		}
		
		if(session != null) {
			sessionId = session.getId();
			sessionSalt = (String)session.getAttribute("BDC_SessionSalt");
		}
		
		// 2) generate and store a new salt if none exists yet
		if(sessionSalt == null) {
			sessionSalt = UUID.randomUUID().toString();
			
			if(session != null) {
				session.setAttribute("BDC_SessionSalt", sessionSalt);
			}
		}
		
		String hashSource = sessionId + sessionSalt;
		MessageDigest sha1encoder = null;
		
		// When no SHA-1 provider is found, the hash field is left out of the builder and rendering
		// continues.
		try {
			sha1encoder = MessageDigest.getInstance("SHA-1");
		} catch (NoSuchAlgorithmException e) {
			System.err.println("Captcha.getRemoteScriptIncludeMarkup:" + e);
		}
		
		if(sha1encoder != null) {
			try {
				PascalString.append(ticket, new String(sha1encoder.digest(hashSource.getBytes("US-ASCII"))));
			} catch (UnsupportedEncodingException e) {
				System.err.println("Captcha.getRemoteScriptIncludeMarkup.hash:" + e);
				// provide empty data
			}
		}
		
		PascalString.append(ticket, "2");
		PascalString.append(ticket, "0");
		PascalString.append(ticket, "0");
		PascalString.append(ticket, "3");
		PascalString.append(ticket, "0");
		PascalString.append(ticket, "1");
		PascalString.append(ticket, "6.0");
		
		// The locale and image size go in as text, taken after any setter changes made on this
		// instance.
		String localeName = getLocale();
		PascalString.append(ticket, "1");
		PascalString.append(ticket, localeName);
		
		// image width and height
		String imageWidth = Integer.toString(getImageSize().getWidth());
		String imageHeight = Integer.toString(getImageSize().getHeight());
		PascalString.append(ticket, imageWidth);
		PascalString.append(ticket, imageHeight);
		
		String id = "";
		
		// On an encoding failure the identifier is left empty and the script is still emitted.
		try {
			byte[] encoded = ticket.toString().getBytes("US-ASCII");
			id = DatatypeConverter.printBase64Binary(encoded);
		} catch (UnsupportedEncodingException enc) {
			System.err.println("Captcha.getRemoteScriptIncludeMarkup.id:" + enc);
			// provide empty data
		}
	
		// URL-safe Base64 without padding
		id = id.replace('+', '-').replace('/', '_').replace("=", "");
		
		// After the replacement, a value such as "ab+/cd==" reads "ab-_cd", which can sit in the
		// query string written below.
		StringBuilder sb = new StringBuilder();
		sb.append("      try{(function(){var bdrsn = document.createElement('script');");
		sb.append(" bdrsn.type = 'text/javascript'; bdrsn.async = true;");
		sb.append(" bdrsn.src = document.location.protocol + '//remote.pelretia.com/include.js?i=");
		sb.append(id);
		sb.append("'; var fsn = document.getElementsByTagName('script')[0];");
		sb.append(" fsn.parentNode.insertBefore(bdrsn, fsn);})();} catch(err){}");

		return HtmlHelper.scriptFragment(sb.toString());
	}
	
	public String getHtml(ServletContext servletContext)
	{
		// Saves this captcha before building markup, so requests that later load it by id find its
		// codes and flagged settings; the context path prefixes every resource URL.
		save(this);
		
		String contextPath = servletContext.getContextPath();
		StringBuilder builder = new StringBuilder();
		renderXhtml11Strict(builder, contextPath);
		return builder.toString();
	}
	
	public void renderXhtml11Strict(StringBuilder builder, String contextPath)
	{
		// When the pronunciation package is missing and warnings are off, sound is turned off for
		// this render so no sound link is written; this raises the sound flag, but getHtml has
		// already saved by then.
		if (!isCaptchaSoundAvailable() && !captchaConfiguration.isWarnAboutMissingSoundPackages()) {
			setSoundEnabled(false);
		}
		
		// Each fragment ends with "<!--" and the next starts with "-->", so the line breaks
		// between tags sit inside HTML comments; keep that pairing when adding or moving markup.
		builder.append("\r\n");
		renderCssIncludes(builder, contextPath);
		renderWarnings(builder);
		builder.append(String.format("  <div class=\"BDC_CaptchaDiv %s\" id=\"%s_CaptchaDiv\" style=\"width: %dpx !important; height: %dpx !important; %s\"><!--",
				getAdditionalCssClasses(), getCaptchaId(), getTotalWidth(), getTotalHeight(), getAdditionalInlineCss()));
		builder.append("\r\n");
		renderCaptchaImageMarkup(builder, contextPath);
		renderCaptchaIcons(builder, contextPath);
		renderScriptIncludes(builder, contextPath);
		renderHiddenFields(builder);
		builder.append("\r\n");
		builder.append("  </div>");
		builder.append("\r\n");
	}
	
	void renderWarnings(StringBuilder builder)
	{
		// Delegates to the test-mode warning, which prints only when the configuration enables
		// test mode.
		renderTestModeWarning(builder);
	}
	
	protected void renderTestModeWarning(StringBuilder builder)
	{
		if (captchaConfiguration.isTestModeEnabled()) {
			builder.append("<p class=\"BDC_Warning\">Test Mode Enabled</p>");
		}
	}
	
	protected void renderCaptchaImageMarkup(StringBuilder builder, String contextPath)
	{
		builder.append( String.format(" --><div class=\"BDC_CaptchaImageDiv\" id=\"%s_CaptchaImageDiv\" style=\"width: %dpx !important; height: %dpx !important;\"><!--",
				getCaptchaId(), getImageSize().getWidth(), getImageSize().getHeight()));
		builder.append("\r\n");
		
		// With the help link enabled, IMAGE mode wraps the image in the link, TEXT mode adds a
		// text link under it, and any other mode writes no image element.
		if (!isHelpLinkEnabled())
		{
			renderPlainImage(builder, contextPath);
		}
		else
		{
			switch (getHelpLinkMode())
			{
				case IMAGE:
					renderLinkedImage(builder, contextPath);
					break;
				case TEXT:
					renderPlainImageWithTextLink(builder, contextPath);
					break;
				default:
					break;
			}
		}
		
		builder.append("\r\n");
		// How the div closes depends on whether icons follow: with icons the comment is reopened
		// for the icons div, and without them the comment chain ends here.
		if (isRenderIcons()) {
			builder.append(" --></div><!--");
		} else {
			builder.append("  --></div>");
		}
		
	}
	
	protected void renderPlainImage(StringBuilder builder, String contextPath)
	{
		builder.append(String.format("   --><img class=\"BDC_CaptchaImage\" id=\"%s\" src=\"%s\" alt=\"%s\" /><!--",
				getImageClientId(),	contextPath + getCaptchaImageUrl(),	getImageTooltip()));
	}
	
	protected void renderLinkedImage(StringBuilder builder, String contextPath)
	{
		// A set tab index goes on the link and then advances by one unless it is -1: with index 5,
		// the image link gets 5 and the reload link that follows gets 6. Rendering therefore
		// changes the stored index, so a second render starts from the advanced value.
		if(isTabIndexSet()) {
			String linkCaption = getHelpLinkText();
			
			builder.append(String.format("   --><a href=\"%s\" title=\"%s\" tabindex=\"%d\" onclick=\"%s.OnHelpLinkClick(); return %s.FollowHelpLink;\"><img class=\"BDC_CaptchaImage\" id=\"%s\" src=\"%s\" alt=\"%s\" /></a><!--",
					getHelpLinkUrl(),
					linkCaption,
					getTabIndex(),
					getCaptchaId(),
					getCaptchaId(),
					getImageClientId(),
					contextPath + getCaptchaImageUrl(),
					getImageTooltip()));
			
			if(getTabIndex() != -1) {
				setTabIndex((short) (getTabIndex() + 1));
			}
		} else {
			builder.append(String.format("   --><a href=\"%s\" title=\"%s\" onclick=\"%s.OnHelpLinkClick(); return %s.FollowHelpLink;\"><img class=\"BDC_CaptchaImage\" id=\"%s\" src=\"%s\" alt=\"%s\" /></a><!--",
					getHelpLinkUrl(),
					getHelpLinkText(),
					getCaptchaId(),
					getCaptchaId(),
					getImageClientId(),
					contextPath + getCaptchaImageUrl(),
					getImageTooltip()));
		}
	}
	
	protected void renderPlainImageWithTextLink(StringBuilder builder, String contextPath)
	{
		// The image sits in a div shortened by the help-link height, and the 10 px link below it
		// fills the rest, so together they keep the outer image div's height.
		builder.append(String.format("   --><div class=\"BDC_CaptchaImageDiv\" style=\"width:%dpx; height:%dpx;\"><img class=\"BDC_CaptchaImage\" id=\"%s\" src=\"%s\" alt=\"%s\" /></div><!--",
				getImageSize().getWidth(),
				getAdjustedHeight(),
				getImageClientId(),
				contextPath + getCaptchaImageUrl(),
				getImageTooltip()));
		builder.append("\r\n");
		
		if(isTabIndexSet()) {
			String linkCaption = getHelpLinkText();
			
			builder.append(String.format("   --><a href=\"%s\" title=\"%s\" tabindex=\"%d\" style=\"display: block !important; height: %dpx !important; margin: 0 !important; padding: 0 !important; font-size: %dpx !important; line-height: %dpx !important; visibility: visible !important; font-family: Verdana, DejaVu Sans, Bitstream Vera Sans, Verdana Ref, sans-serif !important; vertical-align: middle !important; text-align: center !important; text-decoration: none !important; background-color: #f8f8f8 !important; color: #606060 !important;\">%s</a><!--",
					getHelpLinkUrl(),
					linkCaption,
					getTabIndex(),
					getHelpLinkHeight(), // display height
					getHelpLinkFontSize(), // font size
					getHelpLinkHeight(), // line height
					getHelpLinkText()));
			
			if(getTabIndex() != -1) {
				setTabIndex((short) (getTabIndex() + 1));
			}
		} else {
			builder.append(String.format("   --><a href=\"%s\" title=\"%s\" style=\"display: block !important; height: %dpx !important; margin: 0 !important; padding: 0 !important; font-size: %dpx !important; line-height: %dpx !important; visibility: visible !important; font-family: Verdana, DejaVu Sans, Bitstream Vera Sans, Verdana Ref, sans-serif !important; vertical-align: middle !important; text-align: center !important; text-decoration: none !important; background-color: #f8f8f8 !important; color: #606060 !important;\">%s</a><!--",
					getHelpLinkUrl(),
					getHelpLinkText(),
					getHelpLinkHeight(), // display height
					getHelpLinkFontSize(), // font size
					getHelpLinkHeight(), // line height
					getHelpLinkText()));
		}
	}
	
	protected void renderCaptchaIcons(StringBuilder builder, String contextPath)
	{
		// Opens the icons div only when icons render, then adds the reload and sound links, and
		// closes the div under the same condition so the tags stay balanced.
		if(this.isRenderIcons()) {
			builder.append("\r\n");
			builder.append(String.format(" --><div class=\"BDC_CaptchaIconsDiv\" id=\"%s_CaptchaIconsDiv\" style=\"width: %dpx !important;\"><!--",
					getCaptchaId(), getIconsDivWidth()));
			builder.append("\r\n");
		}
		
		// The reload link uses and advances the tab index like the help link: index 6 here leaves
		// 7 for the sound link, which uses the index without advancing it.
		if(this.isReloadEnabled()) {
			if(isTabIndexSet()) {
				builder.append(String.format("   --><a class=\"BDC_ReloadLink\" id=\"%s_ReloadLink\" href=\"#\" tabindex=\"%d\" onclick=\"%s.ReloadImage(); this.blur(); return false;\" title=\"%s\"><img class=\"BDC_ReloadIcon\" id=\"%s_ReloadIcon\" src=\"%s\" alt=\"%s\" /></a><!--",
						getCaptchaId(),
						getTabIndex(),
						getCaptchaId(),
						getReloadTooltip(),
						getCaptchaId(),
						contextPath + getReloadIconUrl(),
						getReloadTooltip()));
				if(getTabIndex() != -1) {
					setTabIndex((short) (getTabIndex() + 1));
				}
			} else {
				builder.append(String.format("   --><a class=\"BDC_ReloadLink\" id=\"%s_ReloadLink\" href=\"#\" onclick=\"%s.ReloadImage(); this.blur(); return false;\" title=\"%s\"><img class=\"BDC_ReloadIcon\" id=\"%s_ReloadIcon\" src=\"%s\" alt=\"%s\" /></a><!--",
						getCaptchaId(),
						getCaptchaId(),
						getReloadTooltip(),
						getCaptchaId(),
						contextPath + getReloadIconUrl(),
						getReloadTooltip()));
			}
			
			builder.append("\r\n");
		}
		
		// A usable package gives a working sound link. A missing one gives a disabled link showing
		// the warning text, but only when warnings are on; otherwise nothing is written here.
		if(this.isSoundEnabled()) {
			if(this.isCaptchaSoundAvailable()) {
				if(isTabIndexSet()) {
					builder.append(String.format("   --><a rel=\"nofollow\" class=\"BDC_SoundLink\" id=\"%s_SoundLink\" href=\"%s\" tabindex=\"%d\" onclick=\"%s.PlaySound(); this.blur(); return false;\" title=\"%s\"><img class=\"BDC_SoundIcon\" id=\"%s_SoundIcon\" src=\"%s\" alt=\"%s\" /></a><!--",
							getCaptchaId(),
							contextPath + getCaptchaSoundUrl(),
							getTabIndex(),
							getCaptchaId(),
							getSoundTooltip(),
							getCaptchaId(),
							contextPath + getSoundIconUrl(),
							getSoundTooltip()));
				} else {
					builder.append(String.format("   --><a rel=\"nofollow\" class=\"BDC_SoundLink\" id=\"%s_SoundLink\" href=\"%s\" onclick=\"%s.PlaySound(); this.blur(); return false;\" title=\"%s\"><img class=\"BDC_SoundIcon\" id=\"%s_SoundIcon\" src=\"%s\" alt=\"%s\" /></a><!--",
							getCaptchaId(),
							contextPath + getCaptchaSoundUrl(),
							getCaptchaId(),
							getSoundTooltip(),
							getCaptchaId(),
							contextPath + getSoundIconUrl(),
							getSoundTooltip()));
				}
				
				builder.append("\r\n");
			} else if(captchaConfiguration.isWarnAboutMissingSoundPackages()) {
				// This link writes the sentinel value as its tabindex and leaves the stored index
				// unchanged.
				builder.append(String.format("   --><a target=\"_blank\" class=\"BDC_DisabledLink\" id=\"%s_SoundLink\" href=\"#\" tabindex=\"%d\" onclick=\"this.blur(); return false;\"><img class=\"BDC_SoundIcon\" id=\"%s_SoundIcon\" src=\"%s\" alt=\"\" /><span>%s</span></a><!--",
						getCaptchaId(),
						TAB_INDEX_NOT_SET,
						getCaptchaId(),
						contextPath + getSoundIconUrl(),
						getSoundTooltip()));
				
				builder.append("\r\n");
			}
		}
		// The audio placeholder is written whenever sound is enabled, including when only the
		// disabled link was shown.
		if(this.isSoundEnabled()) {
			// HTML5 audio placeholder
			builder.append(String.format("   --><div class=\"BDC_Placeholder\" id=\"%s\">&nbsp;</div><!--",
					getAudioPlaceholderClientId()));
		}

		if(this.isRenderIcons()) {
			builder.append(" --></div>");
		}
	}
	
	protected void renderScriptIncludes(StringBuilder builder, String contextPath)
	{
		// The script include, init script and remote script are independent; the remote script
		// depends only on isRemoteScriptEnabled, which reads the bound request.
		if(this.isAddScriptInclude()) {
			builder.append("\r\n");
			builder.append(getScriptIncludeMarkup(contextPath));
		}
		
		if(this.isAddInitScript()) {
			builder.append("\r\n");
			builder.append(getInitScriptMarkup());
		}
		
		if(this.isRemoteScriptEnabled()) {
			builder.append(getRemoteScriptIncludeMarkup());
		}
	}
	
	protected void renderCssIncludes(StringBuilder builder, String contextPath)
	{
		// The layout stylesheet URL comes from CaptchaUrls directly rather than from the
		// instance's URL generator, so setUrlGenerator does not change it.
		if(this.isAddCssInclude()) {
			builder.append("\r\n");
			builder.append("  ").append( HtmlHelper.stylesheetInclude(contextPath + CaptchaUrls.getLayoutStyleSheetUrl()) );
			builder.append("\r\n");
		}
	}
	
	protected void renderHiddenFields(StringBuilder builder)
	{
		builder.append("\r\n");
		// The current instance id goes under the key that getValidatingInstanceId reads back on
		// submit.
		builder.append(HtmlHelper.hiddenField(getValidatingInstanceKey(), getCurrentInstanceId()));
		builder.append("\r\n");
		builder.append(HtmlHelper.hiddenField("BDC_BackWorkaround_" + getCaptchaId(), "0"));
	}
	
	public boolean validate()
	{
		// Reads both the typed code and the instance id from the bound request; SERVER marks a
		// server-side attempt, while ajaxValidate passes CLIENT for the same check.
		return captchaBase.validate(getSubmittedUserInput(), getValidatingInstanceId(), ValidationAttemptOrigin.SERVER);
	}
	
	public boolean ajaxValidate()
	{
		return captchaBase.validate(getSubmittedUserInput(), getValidatingInstanceId(), ValidationAttemptOrigin.CLIENT);
	}
	
	public boolean validate(String userInput)
	{
		// Re-decodes the given input like a request parameter, but still takes the instance id
		// from the bound request.
		return captchaBase.validate(getUserInputUTF8(httpRequest, userInput), getValidatingInstanceId(), ValidationAttemptOrigin.SERVER);
	}
	
	public boolean ajaxValidate(String userInput)
	{
		return captchaBase.validate(getUserInputUTF8(httpRequest, userInput), getValidatingInstanceId(), ValidationAttemptOrigin.CLIENT);
	}
	
	public boolean validate(String userInput, String instanceId)
	{
		// Both values come from the caller; only the UTF-8 re-decoding uses the bound request.
		return captchaBase.validate(getUserInputUTF8(httpRequest, userInput), instanceId, ValidationAttemptOrigin.SERVER);
	}
	
	public boolean ajaxValidate(String userInput, String instanceId)
	{
		return captchaBase.validate(getUserInputUTF8(httpRequest, userInput), instanceId, ValidationAttemptOrigin.CLIENT);
	}
	
	public static boolean validate(
		ServletRequest servletRequest, String captchaId, String userInput, String instanceId)
	{
		// Loads the captcha by id for this request, then validates the given input and instance id
		// against it.
		Captcha captcha = Captcha.load(servletRequest, captchaId);
		String userInputUTF8 = getUserInputUTF8((HttpServletRequest)servletRequest, userInput);
		return captcha.getCaptchaBase().validate(userInputUTF8, instanceId, ValidationAttemptOrigin.SERVER);
	}
	
	public static boolean ajaxValidate(
		ServletRequest servletRequest, String captchaId, String userInput, String instanceId)
	{
		Captcha captcha = Captcha.load(servletRequest, captchaId);
		String userInputUTF8 = getUserInputUTF8((HttpServletRequest)servletRequest, userInput);
		return captcha.getCaptchaBase().validate(userInputUTF8, instanceId, ValidationAttemptOrigin.CLIENT);
	}
	
	private static String getUserInputUTF8(HttpServletRequest httpRequest, String userInput)
	{
		// Turns input that the container decoded with the request's charset back into bytes and
		// decodes them as UTF-8, assuming ISO-8859-1 when no encoding is declared. Example: "é"
		// sent as UTF-8 bytes C3 A9 but read as ISO-8859-1 arrives as "Ã©"; re-encoding gives C3
		// A9 again, which UTF-8 turns back into "é". An unsupported charset name leaves the input
		// unchanged, and null input throws NullPointerException from getBytes.
		String userInputUTF8;
		try
		{
			if (httpRequest.getCharacterEncoding() == null)
				userInputUTF8 = new String(userInput.getBytes("8859_1"), "UTF8");
			else
				userInputUTF8 = new String(userInput.getBytes(httpRequest.getCharacterEncoding()), "UTF8");
		}
		catch (UnsupportedEncodingException enc)
		{
			System.err.println("Captcha.getUserInputUTF8: " + enc.getMessage());
			// in the event of an error, fall back to user input provided unchanged
			userInputUTF8 = userInput;
		}
		return userInputUTF8;
	}
	
	public static boolean isFree()
	{
		// Always true here, so getLibInfo always labels the library Free.
		return true;
	}
	
	public static String getLibInfo()
	{
		// Produces text such as "<name> version <version> Free loaded by Java version
		// <java.version>", with name and version read from the core product info map.
		Map productInfo = CaptchaBase.getProductInfo();
		return String.format("%s version %s %s loaded by Java version %s", productInfo.get("name"), productInfo.get("version"), (isFree() ? "Free" : "Enterprise"), System.getProperty("java.version"));
	}
	
}
