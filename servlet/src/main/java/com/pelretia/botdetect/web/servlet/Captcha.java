package com.pelretia.botdetect.web.servlet;

import com.pelretia.botdetect.CodeStyle;
import com.pelretia.botdetect.FrameworkType;
import com.pelretia.botdetect.HelpLinkMode;
import com.pelretia.botdetect.ImageColorMode;
import com.pelretia.botdetect.ImageFormat;
import com.pelretia.botdetect.ImageSize;
import com.pelretia.botdetect.ImageStyle;
import com.pelretia.botdetect.SoundFormat;
import com.pelretia.botdetect.SoundRegenerationMode;
import com.pelretia.botdetect.SoundStyle;
import com.pelretia.botdetect.UrlHelper;
import com.pelretia.botdetect.configuration.ICaptchaConfiguration;
import com.pelretia.botdetect.internal.core.CaptchaBase;
import com.pelretia.botdetect.internal.core.captchacode.validation.ValidationAttemptOrigin;
import com.pelretia.botdetect.internal.infrastructure.logging.CaptchaLogging;
import com.pelretia.botdetect.internal.infrastructure.p.P;
import com.pelretia.botdetect.internal.infrastructure.text.StringHelper;
import com.pelretia.botdetect.internal.support.helplink.HelpLinkHelper;
import com.pelretia.botdetect.internal.support.i18n.Localization;
import com.pelretia.botdetect.web.CaptchaUrls;
import com.pelretia.botdetect.web.HtmlHelper;
import com.pelretia.botdetect.web.ICaptchaUrlGenerator;
import com.pelretia.botdetect.web.RelativeCaptchaUrls;
import com.pelretia.botdetect.web.servlet.persistence.CaptchaPersistence;
import com.pelretia.botdetect.web.servlet.persistence.PersistenceHelper;

import java.awt.Color;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;

/**
 * Implements methods and properties that generate Captcha markup.
 */
public class Captcha {

	private CaptchaBase captchaBase;
	private ICaptchaConfiguration captchaConfiguration;

	private CaptchaPersistence captchaPersistence;

	/**
	 * ID of the html input field into which the user types the Captcha code
	 */
	private String userInputID;

	/**
	 * Captcha image tooltip text
	 */
	private String imageTooltip;

	/**
	 * Captcha sound icon tooltip text
	 */
	private String soundTooltip;

	/**
	 * Captcha reload icon tooltip text
	 */
	private String reloadTooltip;

	/**
	 * Help link text
	 */
	private String helpLinkText;

	/**
	 * Help link URL
	 */
	private String helpLinkUrl;

	/**
	 * Whether the generated html markup shows
	 * the "new image" (Reload button)
	 */
	private boolean reloadEnabled;

	/**
	 * Null means the value is derived from the image height (see isUseSmallIcons).
	 */
	private Boolean useSmallIcons;

	/**
	 * Null means the value is derived from the image height (see isUseHorizontalIcons).
	 */
	private Boolean useHorizontalIcons;

	private String soundIconUrl;

	private String reloadIconUrl;

	/**
	 * Null means the width is computed from the icon size and layout.
	 */
	private Integer iconsDivWidth;

	private String additionalCssClasses;

	private String additionalInlineCss;

	private boolean addCssInclude;

	private boolean addScriptInclude;

	private boolean autoFocusInput;

	private boolean autoClearInput;

	private boolean autoUppercaseInput;

	private boolean autoReloadExpiredCaptchas;

	private int autoReloadTimeout;

	private int soundStartDelay;

	private boolean remoteScriptEnabled;

	private boolean javaScriptRequired;

	private ImageColorMode imageColorMode;

	/**
	 * Used as the value indicating that tab index is not set.
	 */
	static final int TAB_INDEX_NOT_SET = -255;

	/**
	 * Tab index of Captcha html elements
	 * 
	 * A value of {@code TAB_INDEX_NOT_SET} omits tab index on HTML elements.
	 */
	private int tabIndex;

	/**
	 * These flags mark the settings that save() writes. Settings without a flag are neither
	 * written by save() nor read by load(Captcha): tooltips, help link text and URL, reload, icon
	 * options, CSS, includes and tab index.
	 */
	protected boolean isUserInputIDModified = false;

	protected boolean isAutoUppercaseInputModified = false;

	protected boolean isAutoFocusInputModified = false;

	protected boolean isAutoClearInputModified = false;

	protected boolean isAutoReloadExpiredCaptchasModified = false;

	protected boolean isAutoReloadTimeoutModified = false;

	protected boolean isSoundStartDelayModified = false;

	protected boolean isRemoteScriptEnabledModified = false;

	protected boolean isJavaScriptRequiredModified = false;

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

	protected boolean isImageColorModeModified = false;

	protected boolean isFrameworkTypeModified = false;

	private String servletRequestPath;

	private ICaptchaUrlGenerator urls;

	private HttpServletRequest httpRequest;

	private List<ImageStyle> imageStyle;

	private List<SoundStyle> soundStyle;

	// Values rendered into the BDC_Hs_ and BDC_SP_ hidden fields
	private P p;

	private FrameworkType frameworkType;

	public static final String MISSING_SOUND_PACKAGE_TOOLTIP = "<em>"
			+ "Captcha sound is enabled, but the pronunciation sound package required for the current locale can not be found."
			+ "</em>\n"
			+ "<em>"
			+ "To enable Captcha sound for this locale, please deploy the appropriate sound package from the <code>\\BotDetectSounds\\</code> folder in the <code>\\WEB-INF\\</code> folder of your application. For example, use <code>Pronunciation_English_GB.bdsp</code> for British English Captcha sounds."
			+ "</em>\n"
			+ "<em>"
			+ "To disable this warning and remove the sound icon for the current Captcha locale, set parameter <code>BDC_warnAboutMissingSoundPackages</code> to "
			+ "<code>false</code> in the <code>web.xml</code> application file. To remove the sound icon for all locales, simply set <code>web.xml</code> parameter "
			+ "<code>BDC_soundEnabled</code> to <code>false</code>."
			+ "</em>";

	private static final String FIRST_ALPHA_ONLY_PATTERN = "([^\\d])([^\\d]*?)(\\d+)";

	/**
	 * Constructs instance with defaults from Captcha configuration and
	 * dependent services injected
	 * 
	 * @param captchaId
	 * @param captchaConfiguration
	 *            Captcha configuration
	 * @param captchaPersistence
	 *            proxy for reading from and writing to the persistent storage
	 */
	public Captcha(String captchaId,
			ICaptchaConfiguration captchaConfiguration,
			CaptchaPersistence captchaPersistence) {

		this.captchaBase = new CaptchaBase(captchaId, captchaConfiguration);
		this.captchaConfiguration = captchaConfiguration;
		this.captchaPersistence = captchaPersistence;

		this.imageTooltip = captchaConfiguration.getImageTooltip();
		this.soundTooltip = captchaConfiguration.getSoundTooltip();
		this.reloadTooltip = captchaConfiguration.getReloadTooltip();
		this.helpLinkText = captchaConfiguration.getHelpLinkText();
		this.helpLinkUrl = captchaConfiguration.getHelpLinkUrl();
		this.reloadEnabled = captchaConfiguration.isReloadEnabled();
		this.useSmallIcons = captchaConfiguration.isUseSmallIcons();
		this.useHorizontalIcons = captchaConfiguration.isUseHorizontalIcons();
		this.soundIconUrl = captchaConfiguration.getSoundIconUrl();
		this.reloadIconUrl = captchaConfiguration.getReloadIconUrl();
		this.iconsDivWidth = captchaConfiguration.getIconsDivWidth();
		this.additionalCssClasses = captchaConfiguration
				.getAdditionalCssClasses();
		this.additionalInlineCss = captchaConfiguration.getAdditionalInlineCss();
		this.addCssInclude = captchaConfiguration.isAddCssInclude();
		this.addScriptInclude = captchaConfiguration.isAddScriptInclude();
		this.autoFocusInput = captchaConfiguration.isAutoFocusInput();
		this.autoClearInput = captchaConfiguration.isAutoClearInput();
		this.autoUppercaseInput = captchaConfiguration.isAutoUppercaseInput();
		this.autoReloadExpiredCaptchas = captchaConfiguration
				.isAutoReloadExpiredCaptchas();
		this.autoReloadTimeout = captchaConfiguration.getAutoReloadTimeout();
		this.soundStartDelay = captchaConfiguration.getSoundStartDelay();
		this.remoteScriptEnabled = captchaConfiguration.isRemoteScriptEnabled();
		this.javaScriptRequired = captchaConfiguration.isJavaScriptRequired();
		this.imageColorMode = captchaConfiguration.getImageColorMode();
		this.tabIndex = TAB_INDEX_NOT_SET;

		// Relative URLs are used by default. setUrlGenerator replaces them for every later URL
		// getter.
		this.urls = CaptchaUrls.getRelative();
		this.servletRequestPath = captchaConfiguration.getServletRequestPath();
		// Only the effect of this call matters; the created object is not kept.
		new RelativeCaptchaUrls().setCaptchaHandlerPath(servletRequestPath);

		// Only the constructor's effect matters; the created object is not kept.
		new CaptchaLogging(captchaConfiguration.isErrorLoggingEnabled());
	}

	/**
	 * Returns wrapped CaptchaBase instance to allow configuring the Captcha
	 * instance with functionality implemented in CaptchaBase.
	 * 
	 * @return CaptchaBase instance wrapped in the Captcha object.
	 */
	public CaptchaBase getCaptchaBase() {
		return captchaBase;
	}

	/**
	 * Captcha configuration for this site.
	 * 
	 * @return Captcha configuration for this site.
	 */
	public ICaptchaConfiguration getConfiguration() {
		return captchaConfiguration;
	}

	/**
	 * Captcha ID. This string needs to be unique within each of your web pages.
	 */
	public String getCaptchaId() {
		return captchaBase.getCaptchaId();
	}

	/**
	 * Current Captcha instance ID.
	 */
	public String getCurrentInstanceId() {
		return captchaBase.getInstanceId();
	}

	/**
	 * ID of html input field intended for entry of the code (as string) shown on the
	 * Captcha image.
	 * 
	 * @return ID of captcha user input field in HTML
	 */
	public String getUserInputID() {
		return userInputID;
	}

	/**
	 * @param userInputID
	 *            ID of html input field intended for entry of the code (as
	 *            string) shown on the Captcha image.
	 */
	public void setUserInputID(String userInputID) {
		this.userInputID = userInputID;
		this.isUserInputIDModified = true;
	}

	/**
	 * Code length.
	 */
	public int getCodeLength() {
		return captchaBase.getCodeLength();
	}

	/**
	 * Code length.
	 * 
	 * @param codeLength
	 *            Length of the generated Captcha code.
	 */
	public void setCodeLength(int codeLength) {
		captchaBase.setCodeLength(codeLength);
		this.isCodeLengthModified = true;
	}

	/**
	 * {@link CodeStyle.NUMERIC}, {@link CodeStyle.ALPHA} or
	 * {@link CodeStyle.ALPHANUMERIC} for numbers only, letters only and
	 * both.
	 */
	public CodeStyle getCodeStyle() {
		return captchaBase.getCodeStyle();
	}

	/**
	 * Whether to use numbers and/or letters in the code shown on the Captcha image. 
	 * 
	 * @param codeStyle
	 *            {@link CodeStyle.NUMERIC}, {@link CodeStyle.ALPHA} or
	 *            {@link CodeStyle.ALPHANUMERIC} for numbers only, letters only and
	 *            both.
	 */
	public void setCodeStyle(CodeStyle codeStyle) {
		captchaBase.setCodeStyle(codeStyle);
		this.isCodeStyleModified = true;
	}

	/**
	 * Disallowed Captcha code substrings. 
	 * 
	 * @param disallowedCodeSubstringsCsv
	 *            Comma separated string of text substrings that should not be
	 *            generated in Captcha codes
	 */
	public void setDisallowedCodeSubstringsCsv(String disallowedCodeSubstringsCsv)
	{
		captchaBase.setDisallowedCodeSubstringsCsv(disallowedCodeSubstringsCsv);
		this.isDisallowedCodeSubstringsModified = true;
	}

	/**
	 * Disallowed Captcha code substrings. 
	 * 
	 * @param disallowedCodeSubstringsList
	 *            List of text substrings that should not be
	 *            generated in Captcha codes
	 */
	public void setDisallowedCodeSubstringsList(List<String> disallowedCodeSubstringsList)
	{
		captchaBase.setDisallowedCodeSubstringsList(disallowedCodeSubstringsList);
		this.isDisallowedCodeSubstringsModified = true;
	}

	/**
	 * Captcha code timeout. 
	 */
	public int getCodeTimeout() {
		return captchaBase.getCodeTimeout();
	}

	/**
	 * Captcha code timeout. 
	 * 
	 * @param codeTimeoutMinutes
	 *            Time during which user can enter displayed code; after this time the code expires
	 */
	public void setCodeTimeout(int codeTimeoutMinutes) {
		captchaBase.setCodeTimeout(codeTimeoutMinutes);
		this.isCodeTimeoutModified = true;
	}

	/**
	 * Sets one Captcha image style for all Captcha requests. 
	 * 
	 * @param imageStyle
	 *            Image style used for the Captcha image
	 */
	public void setImageStyle(ImageStyle imageStyle) {
		// A single style becomes a one-element list; null clears the list.
		if (imageStyle != null) {
			List<ImageStyle> imageStyleList = new ArrayList<ImageStyle>();
			imageStyleList.add(imageStyle);
			setImageStyle(imageStyleList);
		} else {
			setImageStyle((List<ImageStyle>) null);
		}
	}

	/**
	 * Captcha image styles for Captcha requests. 
	 * 
	 * @param imageStyle
	 *            One or more images styles from which the Captcha image style is going to be chosen
	 */
	public void setImageStyle(List<ImageStyle> imageStyle) {
		captchaBase.setImageStyle(imageStyle);
		// The list is kept here as well because save() persists this field.
		this.imageStyle = imageStyle;
		this.isImageStyleModified = true;
	}

	/**
	 * Captcha image size.
	 */
	public ImageSize getImageSize() {
		return captchaBase.getImageSize();
	}

	/**
	 * Captcha image size. 
	 * 
	 * @param imageSize
	 *            Captcha image size
	 */
	public void setImageSize(ImageSize imageSize) {
		captchaBase.setImageSize(imageSize);
		this.isImageSizeModified = true;
	}

	/**
	 * Captcha image format. 
	 */
	public ImageFormat getImageFormat() {
		return captchaBase.getImageFormat();
	}

	/**
	 * Captcha image format. 
	 * 
	 * @param imageFormat
	 *            Format of the Captcha image
	 */
	public void setImageFormat(ImageFormat imageFormat) {
		captchaBase.setImageFormat(imageFormat);
		this.isImageFormatModified = true;
	}

	public void setImageColorMode(ImageColorMode imageColorMode) {
		this.imageColorMode = imageColorMode;
		this.isImageColorModeModified = true;
	}

	public ImageColorMode getImageColorMode() {
		return imageColorMode;
	}

	public boolean isHideCaptchaImage() {
		// The image is hidden for every color mode other than NONE, including a null mode.
		return getImageColorMode() != ImageColorMode.NONE;
	}

	public String getCaptchaImageStyleCss() {
		String styleCss = "";
		if (isHideCaptchaImage()) {
			styleCss += "visibility: hidden !important";
		}
		return styleCss;
	}

	/**
	 * Dark Captcha color.
	 */
	public Color getCustomDarkColor() {
		return captchaBase.getCustomDarkColor();
	}

	/**
	 * Dark Captcha color.
	 * 
	 * @param customDarkColor
	 *            Dark Captcha color (usually close to black).
	 */
	public void setCustomDarkColor(Color customDarkColor) {
		captchaBase.setCustomDarkColor(customDarkColor);
		this.isCustomDarkColorModified = true;
	}

	/**
	 * Light Captcha color.
	 */
	public Color getCustomLightColor() {
		return captchaBase.getCustomLightColor();
	}

	/**
	 * Light Captcha color.
	 * 
	 * @param customLightColor
	 *            Light Captcha color (usually close to white).
	 */
	public void setCustomLightColor(Color customLightColor) {
		captchaBase.setCustomLightColor(customLightColor);
		this.isCustomLightColorModified = true;
	}

	/**
	 * Is sound Captcha enabled.
	 */
	public boolean isSoundEnabled() {
		return captchaBase.isSoundEnabled();
	}

	/**
	 * Is sound Captcha enabled.
	 * 
	 * @param soundEnabled
	 *            true/false
	 */
	public void setSoundEnabled(boolean soundEnabled) {
		captchaBase.setSoundEnabled(soundEnabled);
		this.isSoundEnabledModified = true;
	}

	/**
	 * Sets one Captcha sound style for all Captcha requests.
	 * 
	 * @param soundStyle
	 *            Sound style used for the Captcha sound
	 */
	public void setSoundStyle(SoundStyle soundStyle) {

		if (soundStyle != null) {
			List<SoundStyle> soundStyleList = new ArrayList<SoundStyle>();
			soundStyleList.add(soundStyle);
			setSoundStyle(soundStyleList);
		} else {
			setSoundStyle((List<SoundStyle>) null);
		}
	}

	/**
	 * Captcha sound styles for Captcha requests. 
	 * 
	 * @param soundStyle
	 *            One or more sounds styles from which the Captcha sound style is going to be chosen
	 */
	public void setSoundStyle(List<SoundStyle> soundStyle) {
		captchaBase.setSoundStyle(soundStyle);
		// The list is kept here as well because save() persists this field.
		this.soundStyle = soundStyle;
		this.isSoundStyleModified = true;
	}

	/**
	 * Captcha sound format
	 */
	public SoundFormat getSoundFormat() {
		return captchaBase.getSoundFormat();
	}

	/**
	 * Captcha sound format. 
	 * 
	 * @param soundFormat
	 *            Captcha sound format
	 */
	public void setSoundFormat(SoundFormat soundFormat) {
		captchaBase.setSoundFormat(soundFormat);
		this.isSoundFormatModified = true;
	}

	/**
	 * Captcha sound regeneration mode.
	 */
	public SoundRegenerationMode getSoundRegenerationMode() {
		return captchaBase.getSoundRegenerationMode();
	}

	/**
	 * Captcha sound regeneration mode.
	 */
	public void setSoundRegenerationMode(SoundRegenerationMode soundRegenerationMode) {
		captchaBase.setSoundRegenerationMode(soundRegenerationMode);
		this.isSoundRegenerationModeModified = true;
	}

	/**
	 * True if Captcha sound regeneration limited, false if Captcha sound regeneration
	 * unlimited.
	 */
	public boolean isLimitSoundRegeneration() {
		// The constant is compared first, so a null mode yields false.
		return SoundRegenerationMode.LIMITED == getSoundRegenerationMode();
	}

	/**
	 * Locale ID of the currently set Captcha localization.
	 */
	public String getLocale() {
		return captchaBase.getLocale();
	}

	/**
	 * Sets the locale for Captchas generated by the current instance.
	 * 
	 * @param locale
	 *            Locale code for which to use the Captcha localization
	 */
	public void setLocale(String locale) {
		captchaBase.setLocale(locale);
		this.isLocaleModified = true;
	}

	/**
	 * Gets {@link Localization} instance that contains translations for currently set locale.
	 * 
	 * @return {@link Localization} instance that contains translations for currently set locale.
	 */
	public Localization getLocalization() {
		return captchaBase.getLocalization();
	}

	/**
	 * Sets Captcha translation for currently set locale. 
	 * 
	 * @param localization
	 * 			  Captcha translations for currently set locale.
	 */
	public void setLocalization(Localization localization) {
		captchaBase.setLocalization(localization);
		// This marks the locale as modified. save() then stores getLocale(), not the translations.
		this.isLocaleModified = true;
	}

	/**
	 * Captcha image tooltip text
	 */
	public String getImageTooltip() {
		if (StringHelper.hasValue(this.imageTooltip)) {
			return this.imageTooltip;
		} else {
			return captchaBase.getLocalization().getImageTooltip();
		}
	}

	/**
	 * Captcha image tooltip text
	 * 
	 * @param imageTooltip
	 *            Image tooltip text
	 */
	public void setImageTooltip(String imageTooltip) {
		this.imageTooltip = imageTooltip;
	}

	/**
	 * Captcha sound icon tooltip text
	 */
	public String getSoundTooltip() {
		// The missing-package warning wins over any custom tooltip. It holds HTML, and
		// renderCaptchaIcons places it only as span content of the disabled sound link.
		if (isSoundPackageMissing() && captchaConfiguration.isWarnAboutMissingSoundPackages()) {
			return MISSING_SOUND_PACKAGE_TOOLTIP;
		} else if (StringHelper.hasValue(this.soundTooltip)) {
			return this.soundTooltip;
		} else {
			return captchaBase.getLocalization().getSoundTooltip();
		}
	}

	/**
	 * Captcha sound icon tooltip text
	 * 
	 * @param soundTooltip
	 *            Sound icon tooltip text
	 */
	public void setSoundTooltip(String soundTooltip) {
		this.soundTooltip = soundTooltip;
	}

	/**
	 * Whether Captcha sound for the currently set locale is available.
	 */
	public boolean isCaptchaSoundAvailable() {
		return captchaBase.getLocalization().isLocalizedPronunciationAvailable();
	}

	/**
	 * Whether sound is enabled but the Captcha sound for the currently set locale is missing.
	 */
	public boolean isSoundPackageMissing() {
		return isSoundEnabled() && !isCaptchaSoundAvailable();
	}

	/**
	 * Captcha reload icon tooltip text
	 */
	public String getReloadTooltip() {
		if (StringHelper.hasValue(this.reloadTooltip)) {
			return this.reloadTooltip;
		} else {
			return captchaBase.getLocalization().getReloadTooltip();
		}
	}

	/**
	 * Captcha reload icon tooltip text
	 * 
	 * @param reloadTooltip
	 *            Reload icon tooltip text
	 */
	public void setReloadTooltip(String reloadTooltip) {
		this.reloadTooltip = reloadTooltip;
	}

	/**
	 * Help Link text.
	 * 
	 * @see HelpLinkMode		  
	 */
	public String getHelpLinkText() {
		if (StringHelper.hasValue(this.helpLinkText)) {
			return this.helpLinkText;
		} else {
			// The default text depends on the image width.
			return HelpLinkHelper.getDefaultHelpLinkText(getImageSize()
					.getWidth());
		}
	}

	/**
	 * Help Link text.
	 * 
	 * @see HelpLinkMode		  
	 */
	public void setHelpLinkText(String helpLinkText) {
		// Text that fails the check is ignored, and the previous value stays.
		if (HelpLinkHelper.isValidCustomHelpLinkText(helpLinkText)) {
			this.helpLinkText = helpLinkText;
		}
	}

	/**
	 * Help Link URL.
	 * 
	 * If not set, the default Help Link URL is based on the current Captcha locale.
	 */
	public String getHelpLinkUrl() {
		if (StringHelper.hasValue(this.helpLinkUrl)) {
			return this.helpLinkUrl;
		} else {
			return HelpLinkHelper.getDefaultHelpLinkUrl(captchaBase
					.getLocalization());
		}
	}

	/**
	 * Help Link URL.
	 * 
	 * If not set, the default Help Link URL is based on the current Captcha locale.
	 */
	public void setHelpLinkUrl(String helpLinkUrl) {
		this.helpLinkUrl = UrlHelper.resolveUserSetUrl(helpLinkUrl);
	}

	/**
	 * Whether Captcha reload is enabled
	 */
	public boolean isReloadEnabled() {
		return this.reloadEnabled;
	}

	/**
	 * Whether Captcha reload is enabled
	 * @param reloadEnabled Is reload enabled
	 */
	public void setReloadEnabled(boolean reloadEnabled) {
		this.reloadEnabled = reloadEnabled;
	}

	/**
	 * Whether are Captcha icons (reload, sound) rendered
	 */
	public boolean isRenderIcons() {
		return isReloadEnabled() || isSoundEnabled();
	}

	/**
	 * Are smaller-size Captcha icons used
	 */
	public boolean isUseSmallIcons() {
		if (this.useSmallIcons != null) {
			return this.useSmallIcons;
		} else {
			// With no explicit choice, icons are small for images under 50 px high. For example,
			// 250x40 gets small icons and 250x50 gets large ones.
			return getImageSize().getHeight() < 50;
		}
	}

	/**
	 * Are smaller-size Captcha icons used
	 * @param useSmallIcons Are small icons used
	 */
	public void setUseSmallIcons(boolean useSmallIcons) {
		this.useSmallIcons = useSmallIcons;
	}

	/**
	 * Are horizontally organized Captcha icons used
	 */
	public boolean isUseHorizontalIcons() {
		if (this.useHorizontalIcons != null) {
			return this.useHorizontalIcons;
		} else {
			// With no explicit choice, icons sit side by side under 40 px high. Heights from 40 to
			// 49 get small icons stacked vertically.
			return getImageSize().getHeight() < 40;
		}
	}

	/**
	 * Are horizontally organized Captcha icons used
	 * @param useHorizontalIcons Are icons displayed horizontally
	 */
	public void setUseHorizontalIcons(boolean useHorizontalIcons) {
		this.useHorizontalIcons = useHorizontalIcons;
	}

	/**
	 * Captcha sound icon URL
	 */
	public String getSoundIconUrl() {
		String url;
		if (StringHelper.hasValue(this.soundIconUrl)) {
			url = this.soundIconUrl;
		} else {
			url = urls.getDefaultSoundIconUrl();
			if (isUseSmallIcons()) {
				url = urls.getSmallIconUrl(url);
			}
		}

		// The disabled variant is applied to custom icon URLs as well.
		if (isSoundPackageMissing() && captchaConfiguration.isWarnAboutMissingSoundPackages()) {
			url = urls.getDisabledIconUrl(url);
		}

		return url;
	}

	/**
	 * Captcha sound icon URL
	 * @param soundIconUrl Sound icon Url
	 */
	public void setSoundIconUrl(String soundIconUrl) {
		this.soundIconUrl = UrlHelper.resolveUserSetUrl(soundIconUrl);
	}

	/**
	 * Captcha reload icon URL
	 */
	public String getReloadIconUrl() {
		String url;
		if (StringHelper.hasValue(this.reloadIconUrl)) {
			url = this.reloadIconUrl;
		} else {
			url = urls.getDefaultReloadIconUrl();
			if (this.isUseSmallIcons()) {
				url = urls.getSmallIconUrl(url);
			}
		}

		return url;
	}

	/**
	 * Captcha reload icon URL
	 * @param reloadIconUrl reload icon URL
	 */
	public void setReloadIconUrl(String reloadIconUrl) {
		this.reloadIconUrl = UrlHelper.resolveUserSetUrl(reloadIconUrl);
	}

	/**
	 * Captcha icons DIV width in pixels
	 */
	public int getIconsDivWidth() {
		if (this.iconsDivWidth != null) {
			return this.iconsDivWidth;
		} else {
			if (this.isUseHorizontalIcons()) {
				// Two icons plus 8 px: 2*17+8 = 42 for small icons, 2*22+8 = 52 for large ones.
				return (2 * this.getIconSizeDefault()) + 8;
			} else {
				// One icon plus 2 px: 17+2 = 19 for small icons, 22+2 = 24 for large ones.
				return this.getIconSizeDefault() + 2;
			}
		}
	}

	/**
	 * Captcha icons DIV width in pixels
	 * @param iconsDivWidth Icons DIV width in pixels
	 */
	public void setIconsDivWidth(int iconsDivWidth) {
		this.iconsDivWidth = iconsDivWidth;
	}

	/**
	 * Default Captcha icon size used in html width calculations.
	 * @return Default Captcha icon size used in html width calculations.
	 */
	protected int getIconSizeDefault() {
		if (this.isUseSmallIcons()) {
			return 17;
		} else {
			return 22;
		}
	}

	/**
	 * Whether to render help link on Captcha image.
	 * 
	 * @return True if help link on Captcha image is enabled, otherwise false
	 */
	public boolean isHelpLinkEnabled() {
		return captchaBase.isHelpLinkEnabled();
	}

	/**
	 * Whether to render help link on Captcha image.
	 * 
	 * @param helpLinkEnabled
	 *            Is help link on Captcha image enabled
	 */
	public void setHelpLinkEnabled(boolean helpLinkEnabled) {
		captchaBase.setHelpLinkEnabled(helpLinkEnabled);
		this.isHelpLinkEnabledModified = true;
	}

	/**
	 * Help Link mode determining whether the Captcha image 
	 * should be a clickable image linked to 
	 * the Help Link URL ({@link HelpLinkMode.IMAGE}), or be followed by a clickable
	 * text link ({@link HelpLinkMode.TEXT})
	 */
	public HelpLinkMode getHelpLinkMode() {
		return captchaBase.getHelpLinkMode();
	}

	/**
	 * Help Link mode 
	 * @see HelpLinkMode		  
	 */
	public void setHelpLinkMode(HelpLinkMode helpLinkMode) {
		captchaBase.setHelpLinkMode(helpLinkMode);
		this.isHelpLinkModeModified = true;
	}

	protected int getAdjustedHeight() {
		// The image div shrinks so that image plus text link keep the full image height: 50
		// becomes 40 + 10. The 10 here must stay equal to getHelpLinkHeight().
		return captchaBase.getImageSize().getHeight() - 10;
	}

	protected int getHelpLinkHeight() {
		return 10;
	}

	protected int getHelpLinkFontSize() {
		return 9;
	}

	/**
	 * Tab index of Captcha html elements
	 * 
	 * A value of {@code TAB_INDEX_NOT_SET = -255} omits tab index on HTML
	 * elements.
	 * 
	 * @return The tab index of Captcha html element
	 */
	public int getTabIndex() {
		return tabIndex;
	}

	/**
	 * Tab index of Captcha html elements
	 * 
	 * A value of {@code TAB_INDEX_NOT_SET = -255} omits tab index on HTML
	 * elements.
	 * 
	 * @param tabIndex
	 *            Tab index of Captcha html element
	 */
	public void setTabIndex(int tabIndex) {
		this.tabIndex = tabIndex;
	}

	/**
	 * True if the tab index has been set, otherwise false.
	 * 
	 * @return True if the tab index has been set, otherwise false.
	 */
	public boolean isTabIndexSet() {
		// Setting -255 explicitly is the same as never setting a tab index.
		return TAB_INDEX_NOT_SET != tabIndex;
	}

	/**
	 * Additional CSS classes that will be applied after
	 * the "BDC_CaptchaDiv" class in HTML markup of Captcha control.
	 * 
	 * Multiple CSS classes can be defined using spaces instead of commas.
	 */
	public String getAdditionalCssClasses() {
		return additionalCssClasses;
	}

	/**
	 * Additional CSS classes that will be applied after
	 * the "BDC_CaptchaDiv" class in HTML markup of Captcha control.
	 * 
	 * Multiple CSS classes can be defined using spaces instead of commas.
	 * 
	 * @param additionalCssClasses
	 *            Additional CSS classes
	 */
	public void setAdditionalCssClasses(String additionalCssClasses) {
		this.additionalCssClasses = additionalCssClasses;
	}

	/**
	 * Additional CSS rules defined here will be set on the
	 * "BDC_CaptchaDiv" element in the HTML markup of Captcha control.
	 * 
	 * Inline CSS rules in CSS format should be defined e.g.
	 * <code>"color: black; padding-left: 20px;"<code>.
	 */
	public String getAdditionalInlineCss() {
		return additionalInlineCss;
	}

	/**
	 * Additional CSS rules defined here will be set on the
	 * "BDC_CaptchaDiv" element in the HTML markup of Captcha control.
	 * 
	 * Inline CSS rules in CSS format should be defined e.g.
	 * <code>"color: black; padding-left: 20px;"<code>.
	 * 
	 * @param additionalInlineCss
	 *            Additional CSS rules to be set on the "BDC_CaptchaDiv" element
	 */
	public void setAdditionalInlineCss(String additionalInlineCss) {
		this.additionalInlineCss = additionalInlineCss;
	}

	/**
	 * Whether to add CSS link tag to the Captcha HTML markup. Depending on your
	 * project setup, it is possible that you will want to include the Captcha
	 * CSS somewhere else in your HTML markup, or not to include it at all.
	 */
	public boolean isAddCssInclude() {
		return addCssInclude;
	}

	/**
	 * Whether to add CSS link tag to the Captcha HTML markup.
	 * 
	 * @see Captcha#isAddCssInclude()
	 * @param addCssInclude
	 *            Should CSS link tag be added
	 */
	public void setAddCssInclude(boolean addCssInclude) {
		this.addCssInclude = addCssInclude;
	}

	/**
	 * Total width of the generated Captcha html markup in pixels
	 * 
	 * @return Total width of the generated Captcha html markup in pixels
	 */
	public int getTotalWidth() {
		int totalWidth = this.getImageSize().getWidth();
		if (this.isRenderIcons()) {
			// This adds a 6 px gap plus the icons column. A 250x50 image with default icons gives
			// 250 + 6 + 24 = 280.
			totalWidth += 6 + this.getIconsDivWidth();
		}

		return totalWidth;
	}

	/**
	 * Total height of the generated Captcha html markup in pixels
	 * 
	 * @return Total height of the generated Captcha html markup in pixels
	 */
	public int getTotalHeight() {
		// This is the image height only. The text help link fits inside it because the image div
		// is shortened (see getAdjustedHeight).
		return this.getImageSize().getHeight();
	}

	/**
	 * Whether to add the script include to the HTML markup rendered 
	 * by the getHtml() method. Depending on your setup, this may not be necessary 
	 * if you add your Captcha script include elsewhere.
	 */
	public boolean isAddScriptInclude() {
		return addScriptInclude;
	}

	/**
	 * Whether to add the script include to the HTML markup rendered 
	 * by the getHtml() method. Depending on your setup, this may not be necessary 
	 * if you add your Captcha script include elsewhere.
	 */
	public void setAddScriptInclude(boolean addScriptInclude) {
		this.addScriptInclude = addScriptInclude;
	}

	/**
	 * Returns Captcha JavaScript script tag code. The markup returned from
	 * getHtml() contains it when {@link #isAddScriptInclude()} is true.
	 * 
	 * @return Captcha Javascript script tag code
	 */
	public String getScriptIncludeMarkup() {
		return HtmlHelper.scriptInclude(urls.getScriptIncludeUrl(
				getCaptchaId(), getCurrentInstanceId()));
	}

	/**
	 * Should the Captcha command the browser to uppercase the `textual` user input.
	 */
	public boolean isAutoUppercaseInput() {
		return autoUppercaseInput;
	}

	/**
	 * Should the Captcha command the browser to uppercase the `textual` user input.
	 * 
	 * @param autoUppercaseInput
	 *            Should Captcha uppercase the user input
	 */
	public void setAutoUppercaseInput(boolean autoUppercaseInput) {
		this.autoUppercaseInput = autoUppercaseInput;
		this.isAutoUppercaseInputModified = true;
	}

	/**
	 * Should the Captcha control command the browser to set focus to the
	 * `textual` user input field on page load, so that the user can instantly
	 * start typing the Captcha code into the input field
	 */
	public boolean isAutoFocusInput() {
		return autoFocusInput;
	}

	/**
	 * Should the Captcha control command the browser to set focus to the
	 * `textual` user input field on page load, so that the user can instantly
	 * start typing the Captcha code into the input field
	 * 
	 * @param autoFocusInput
	 *            Should Captcha autofocus the user input field after initial page load
	 */
	public void setAutoFocusInput(boolean autoFocusInput) {
		this.autoFocusInput = autoFocusInput;
		this.isAutoFocusInputModified = true;
	}

	/**
	 * Should the Captcha control command the browser to clear (force-empty)
	 * the `textual` value of user input field on page load
	 */
	public boolean isAutoClearInput() {
		return autoClearInput;
	}

	/**
	 * Should the Captcha control command the browser to clear (force-empty)
	 * the `textual` value of user input field on page load
	 * 
	 * @param autoClearInput
	 *            Should Captcha autoclear the user input field after initial page load
	 */
	public void setAutoClearInput(boolean autoClearInput) {
		this.autoClearInput = autoClearInput;
		this.isAutoClearInputModified = true;
	}

	/**
	 * Should the Captcha control reload expired Captchas
	 */
	public boolean isAutoReloadExpiredCaptchas() {
		return autoReloadExpiredCaptchas;
	}

	/**
	 * Should the Captcha control reload expired Captchas
	 * 
	 * @param autoReloadExpiredCaptchas
	 *            Should Captcha autoreload expired code
	 */
	public void setAutoReloadExpiredCaptchas(boolean autoReloadExpiredCaptchas) {
		this.autoReloadExpiredCaptchas = autoReloadExpiredCaptchas;
		this.isAutoReloadExpiredCaptchasModified = true;
	}

	/**
	 * If AutoReloadExpiredCaptchas is set to true, limits the time 
	 * during which expired Captchas are reloaded.
	 */
	public int getAutoReloadTimeout() {
		return autoReloadTimeout;
	}

	/**
	 * If AutoReloadExpiredCaptchas is set to true, limits the time 
	 * during which expired Captchas are reloaded.
	 * 
	 * @param autoReloadTimeout
	 *            Auto reload expired code until this timeout is reached
	 */
	public void setAutoReloadTimeout(int autoReloadTimeout) {
		this.autoReloadTimeout = autoReloadTimeout;
		this.isAutoReloadTimeoutModified = true;
	}

	/**
	 * Start delay of the Captcha sound
	 */
	public int getSoundStartDelay() {
		return soundStartDelay;
	}

	/**
	 * Start delay of the Captcha sound
	 * 
	 * @param soundStartDelay
	 *            Delay before the Captcha sound starts
	 */
	public void setSoundStartDelay(int soundStartDelay) {
		this.soundStartDelay = soundStartDelay;
		this.isSoundStartDelayModified = true;
	}

	/**
	 * Should the Captcha control add the remote script; always false
	 * for local requests.
	 */
	public boolean isRemoteScriptEnabled() {
		// Make sure that remote js injection is not enabled on local requests.
		boolean realRemoteScriptEnabled = this.remoteScriptEnabled;
		// This check runs on every read, including the one in save(), and depends on the request
		// passed to setHttpServletRequest.
		if (HttpHelper.isLocalRequest(httpRequest)) {
			realRemoteScriptEnabled = false;
		}
		return realRemoteScriptEnabled;
	}

	/**
	 * Should the Captcha control add the remote script.
	 * 
	 * @param remoteScriptEnabled
	 *            Should Captcha add JavaScript script tag for loading the remote script
	 */
	public void setRemoteScriptEnabled(boolean remoteScriptEnabled) {
		this.remoteScriptEnabled = remoteScriptEnabled;
		this.isRemoteScriptEnabledModified = true;
	}

	/**
	 * Whether the Captcha requires JavaScript on the client.
	 */
	public boolean isJavaScriptRequired() {
		return javaScriptRequired;
	}

	/**
	 * Whether the Captcha requires JavaScript on the client.
	 * 
	 * @param javaScriptRequired
	 *            Should Captcha require JavaScript
	 */
	public void setJavaScriptRequired(boolean javaScriptRequired) {
		this.javaScriptRequired = javaScriptRequired;
		this.isJavaScriptRequiredModified = true;
	}

	/**
	 * HTTP servlet request.
	 * 
	 * @param request
	 */
	public void setHttpServletRequest(HttpServletRequest request) {
		this.httpRequest = request;
	}

	/**
	 * HTTP servlet request.
	 * 
	 * @return request
	 */
	public HttpServletRequest getHttpServletRequest() {
		return this.httpRequest;
	}

	/**
	 * Gets the Captcha handler servlet path.
	 * 
	 * @return Captcha handler servlet path
	 */
	public String getServletRequestPath() {
		return this.servletRequestPath;
	}

	public ICaptchaUrlGenerator getUrlGenerator() {
		return urls;
	}

	/**
	 * URL generator for Captcha HTML elements
	 * 
	 * Set a custom {@link ICaptchaUrlGenerator} implementation to replace the 
	 * default relative URLs.
	 * 
	 * @param customUrlGenerator Custom URL generator to use
	 */
	public void setUrlGenerator(ICaptchaUrlGenerator customUrlGenerator) {
		urls = customUrlGenerator;
	}

	/**
	 * Captcha image HTTP request URL
	 */
	public String getCaptchaImageUrl() {
		return urls.getCaptchaImageUrl(getCaptchaId(), getCurrentInstanceId());
	}

	/**
	 * Captcha sound HTTP request URL
	 */
	public String getCaptchaSoundUrl() {
		return urls.getCaptchaSoundUrl(getCaptchaId(), getCurrentInstanceId());
	}

	public String getImageClientId() {
		return getCaptchaId() + "_CaptchaImage";
	}

	public String getAudioPlaceholderClientId() {
		return getCaptchaId() + "_AudioPlaceholder";
	}

	public String getValidatingInstanceKey() {
		return "BDC_VCID_" + this.getCaptchaId();
	}

	/**
	 * Instance ID submitted with the request being validated
	 */
	public String getValidatingInstanceId() {
		// This reads the field written by renderHiddenFields. setHttpServletRequest must have been
		// called first; httpRequest is null until then.
		return this.httpRequest
				.getParameter(this.getValidatingInstanceKey());
	}

	/**
	 * Returns user input UTF-8 encoded
	 * 
	 * @return user input as UTF-8 String
	 */
	public String getSubmittedUserInput() {
		return getUserInputUTF8(httpRequest, this.httpRequest
				.getParameter(getUserInputID()));
	}

	/**
	 * Frontend technology for which the Captcha snippet will be generated
	 * 
	 * @see FrameworkType
	 * 
	 * @param frameworkType
	 *            Technology used to render the Captcha (e.g. JSP or JSF)
	 */
	public void setFrameworkType(FrameworkType frameworkType) {
		this.frameworkType = frameworkType;
		this.isFrameworkTypeModified = true;
	}

	/**
	 * @see FrameworkType
	 * 
	 * @return {@link FrameworkType} instance that generates HTML for current Captcha.
	 */
	public FrameworkType getFrameworkType() {
		// Null is replaced by UNKNOWN and kept, without setting the Modified flag.
		if (this.frameworkType == null)
			this.frameworkType = FrameworkType.UNKNOWN;

		return this.frameworkType;
	}

	/**
	 * Whether the request carries a well-formed validating instance ID,
	 * i.e. whether the Captcha form has been submitted.
	 */
	public boolean isSubmit() {
		boolean isPostback = false;
		String valInstanceId = getValidatingInstanceId();

		if (StringHelper.hasValue(valInstanceId)) {
			// Only a non-empty lowercase hex string counts. Null, empty, or uppercase hex such as
			// "AB12" all give false.
			isPostback = valInstanceId
					.matches("^([a-f0-9]+)$");
		}

		return isPostback;
	}

	/**
	 * Loads Captcha setup from the persistent storage
	 */
	public void initialize() {
		load(this);
	}

	/**
	 * This fills captchaToLoadInto, which need not be this object, through this object's
	 * persistence. Every stored setting is read, whether or not it was ever saved. The code
	 * collection and PC data come first; the remaining reads match the flags written by save().
	 */
	public void load(Captcha captchaToLoadInto) {
		String captchaId = captchaToLoadInto.getCaptchaId();

		this.captchaPersistence.loadCodeCollection(
				captchaToLoadInto.getCaptchaBase(), captchaId);
		this.captchaPersistence.loadPC(
				captchaToLoadInto.getCaptchaBase(), captchaId);

		this.captchaPersistence.loadUserInputID(captchaToLoadInto,
				captchaId);
		this.captchaPersistence.loadAutoUppercaseInput(
				captchaToLoadInto, captchaId);
		this.captchaPersistence.loadAutoFocusInput(captchaToLoadInto,
				captchaId);
		this.captchaPersistence.loadAutoClearInput(captchaToLoadInto,
				captchaId);
		this.captchaPersistence.loadAutoReloadExpiredCaptchas(
				captchaToLoadInto, captchaId);
		this.captchaPersistence.loadAutoReloadTimeout(
				captchaToLoadInto, captchaId);
		this.captchaPersistence.loadSoundStartDelay(captchaToLoadInto,
				captchaId);
		this.captchaPersistence.loadRemoteScriptEnabled(
				captchaToLoadInto, captchaId);

		this.captchaPersistence.loadCodeLength(captchaToLoadInto.getCaptchaBase(), captchaId);		
		this.captchaPersistence.loadCodeStyle(captchaToLoadInto.getCaptchaBase(), captchaId);
		this.captchaPersistence.loadCodeTimeout(captchaToLoadInto.getCaptchaBase(), captchaId);
		this.captchaPersistence.loadDisallowedCodeSubstrings(captchaToLoadInto.getCaptchaBase(), captchaId);
		this.captchaPersistence.loadImageStyle(captchaToLoadInto.getCaptchaBase(), captchaId);
		this.captchaPersistence.loadImageFormat(captchaToLoadInto.getCaptchaBase(), captchaId);
		this.captchaPersistence.loadImageColorMode(captchaToLoadInto, captchaId);
		this.captchaPersistence.loadImageSize(captchaToLoadInto.getCaptchaBase(), captchaId);
		this.captchaPersistence.loadCustomLightColor(captchaToLoadInto.getCaptchaBase(), captchaId);
		this.captchaPersistence.loadCustomDarkColor(captchaToLoadInto.getCaptchaBase(), captchaId);
		this.captchaPersistence.loadSoundEnabled(captchaToLoadInto.getCaptchaBase(), captchaId);
		this.captchaPersistence.loadSoundStyle(captchaToLoadInto.getCaptchaBase(), captchaId);
		this.captchaPersistence.loadSoundFormat(captchaToLoadInto.getCaptchaBase(), captchaId);
		this.captchaPersistence.loadSoundRegenerationMode(captchaToLoadInto.getCaptchaBase(), captchaId);
		this.captchaPersistence.loadHelpLinkEnabled(captchaToLoadInto.getCaptchaBase(), captchaId);
		this.captchaPersistence.loadHelpLinkMode(captchaToLoadInto.getCaptchaBase(), captchaId);
		this.captchaPersistence.loadLocale(captchaToLoadInto.getCaptchaBase(), captchaId);
		this.captchaPersistence.loadJavaScriptRequired(captchaToLoadInto, captchaId);
		this.captchaPersistence.loadFrameworkType(captchaToLoadInto, captchaId);
	}

	/**
	 * Saves the Captcha codes and all modified settings to the persistent storage.
	 * 
	 * @param captchaToSave
	 */
	public void save(Captcha captchaToSave) {
		String captchaId = captchaToSave.getCaptchaId();

		// Codes and savePw data are written on every save. Other settings are written only when
		// their Modified flag is set, so values still taken from configuration are never stored
		// per Captcha ID.
		captchaToSave.saveCaptchaCodes(captchaToSave);
		captchaToSave.savePw(captchaToSave);

		// Other properties
		if (captchaToSave.isUserInputIDModified) {
			this.captchaPersistence.saveUserInputID(captchaId,
					captchaToSave.getUserInputID());
		}

		if (captchaToSave.isAutoUppercaseInputModified) {
			this.captchaPersistence.saveAutoUppercaseInput(captchaId,
					captchaToSave.isAutoUppercaseInput());
		}

		if (captchaToSave.isAutoFocusInputModified) {
			this.captchaPersistence.saveAutoFocusInput(captchaId,
					captchaToSave.isAutoFocusInput());
		}

		if (captchaToSave.isAutoClearInputModified) {
			this.captchaPersistence.saveAutoClearInput(captchaId,
					captchaToSave.isAutoClearInput());
		}

		if (captchaToSave.isAutoReloadExpiredCaptchasModified) {
			this.captchaPersistence.saveAutoReloadExpiredCaptchas(captchaId,
					captchaToSave.isAutoReloadExpiredCaptchas());
		}

		if (captchaToSave.isAutoReloadTimeoutModified) {
			this.captchaPersistence.saveAutoReloadTimeout(captchaId,
					captchaToSave.getAutoReloadTimeout());
		}

		if (captchaToSave.isSoundStartDelayModified) {
			this.captchaPersistence.saveSoundStartDelay(captchaId,
					captchaToSave.getSoundStartDelay());
		}

		if (captchaToSave.isRemoteScriptEnabledModified) {
			// The effective value is stored. On a local request false is saved, even when true was
			// set.
			this.captchaPersistence.saveRemoteScriptEnabled(captchaId,
					captchaToSave.isRemoteScriptEnabled());
		}

		if (captchaToSave.isJavaScriptRequiredModified) {
			this.captchaPersistence.saveJavaScriptRequired(captchaId,
					captchaToSave.isJavaScriptRequired());
		}

		if (captchaToSave.isCodeLengthModified) {
			this.captchaPersistence.saveCodeLength(captchaId,
					captchaToSave.getCaptchaBase().getCodeLengthNullable());
		}

		if (captchaToSave.isCodeStyleModified) {
			this.captchaPersistence.saveCodeStyle(captchaId,
					captchaToSave.getCodeStyle());
		}

		if (captchaToSave.isCodeTimeoutModified) {
			this.captchaPersistence.saveCodeTimeout(captchaId,
					captchaToSave.getCaptchaBase().getCodeTimeout());
		}

		if (captchaToSave.isDisallowedCodeSubstringsModified) {
			this.captchaPersistence.saveDisallowedCodeSubstrings(captchaId,
					captchaToSave.getCaptchaBase().getDisallowedCodeSubstrings());
		}

		if (captchaToSave.isImageStyleModified) {
			// The image style list comes from this object's field rather than through
			// captchaToSave. It is the list last passed to setImageStyle.
			this.captchaPersistence.saveImageStyle(captchaId, imageStyle);
		}

		if (captchaToSave.isImageFormatModified) {
			this.captchaPersistence.saveImageFormat(captchaId,
					captchaToSave.getImageFormat());
		}

		if (captchaToSave.isImageColorModeModified) {
			this.captchaPersistence.saveImageColorMode(captchaId,
					captchaToSave.getImageColorMode());
		}

		if (captchaToSave.isImageSizeModified) {
			this.captchaPersistence.saveImageSize(captchaId,
					captchaToSave.getCaptchaBase().getImageSize());
		}

		if (captchaToSave.isCustomLightColorModified) {
			this.captchaPersistence.saveCustomLightColor(captchaId,
					captchaToSave.getCaptchaBase().getCustomLightColor());
		}

		if (captchaToSave.isCustomDarkColorModified) {
			this.captchaPersistence.saveCustomDarkColor(captchaId,
					captchaToSave.getCaptchaBase().getCustomDarkColor());
		}

		if (captchaToSave.isSoundEnabledModified) {
			this.captchaPersistence.saveSoundEnabled(captchaId,
					captchaToSave.getCaptchaBase().isSoundEnabled());
		}

		if (captchaToSave.isSoundStyleModified) {
			// The sound style list comes from this object's field rather than through
			// captchaToSave. It is the list last passed to setSoundStyle.
			this.captchaPersistence.saveSoundStyle(captchaId, soundStyle);
		}

		if (captchaToSave.isSoundFormatModified) {
			this.captchaPersistence.saveSoundFormat(captchaId,
					captchaToSave.getSoundFormat());
		}

		if (captchaToSave.isSoundRegenerationModeModified) {
			this.captchaPersistence.saveSoundRegenerationMode(captchaId,
					captchaToSave.getSoundRegenerationMode());
		}

		if (captchaToSave.isHelpLinkEnabledModified) {
			this.captchaPersistence.saveHelpLinkEnabled(captchaId,
					captchaToSave.isHelpLinkEnabled());
		}

		if (captchaToSave.isHelpLinkModeModified) {
			this.captchaPersistence.saveHelpLinkMode(captchaId,
					captchaToSave.getHelpLinkMode());
		}

		if (captchaToSave.isLocaleModified) {
			this.captchaPersistence.saveLocale(captchaId,
					captchaToSave.getLocale());
		}

		if (captchaToSave.isFrameworkTypeModified) {
			this.captchaPersistence.saveFrameworkType(captchaId,
					captchaToSave.getFrameworkType());
		}
	}

	public void saveCaptchaCodes(Captcha captchaToSave) {
		String captchaId = captchaToSave.getCaptchaId();

		this.captchaPersistence.saveCodeCollection(captchaId, captchaToSave
				.getCaptchaBase().getCodeCollection());
	}

	public void savePw(Captcha captchaToSave) {
		// PC data is stored only while useP() holds, matching the hidden fields rendered for it.
		if (captchaToSave.useP()) {
			String captchaId = captchaToSave.getCaptchaId();

			this.captchaPersistence.savePC(captchaId, captchaToSave
					.getCaptchaBase().getPC());
		}
	}

	/**
	 * Loads Captcha setup from the persistent storage
	 * 
	 * @param request
	 *            Servlet request
	 * @param captchaId
	 *            ID of the Captcha being loaded
	 * @return The requested Captcha instance, or null if the ID is empty
	 */
	public static Captcha load(ServletRequest request, String captchaId) {
		// A null or empty ID returns null without touching persistence.
		if ( !StringHelper.hasValue(captchaId)) {
			return null;
		}

		// The cast throws ClassCastException for a request that is not HTTP.
		HttpServletRequest httpRequest = (HttpServletRequest) request;
		Captcha captcha = PersistenceHelper.getJspPersistence(httpRequest).load(captchaId);
		// The request is attached so that the instance ID, user input and local-request checks can
		// read it.
		captcha.setHttpServletRequest(httpRequest);

		return captcha;
	}
	
	/**
	 * Returns the HTML markup that needs to be inserted into your page in order 
	 * to render the Captcha control in XHTML 1.1 Strict documents.
	 * 
	 * The method generates the values for the hidden fields and stores 
	 * the Captcha instance to the persistent storage.
	 */
	public String getHtml()
	{
		// p must be set before rendering, because renderHiddenFields reads it whenever useP()
		// holds. Settings are stored before any markup is built. Calling renderXhtml11Strict on
		// its own relies on p from an earlier getHtml.
		p = this.genPw(this.getCurrentInstanceId());
		this.save(this);

		StringBuilder sb = new StringBuilder();
		
		renderXhtml11Strict(sb);
		return sb.toString();
	}
	
	public void renderXhtml11Strict(StringBuilder sb) {
		// This runs before the outer div is formatted. Both getTotalWidth() and the icon rendering
		// therefore see sound switched off when the locale has no pronunciation and warnings are
		// disabled. If reload is also off, no icons column is reserved.
		if (!isCaptchaSoundAvailable() && !captchaConfiguration.isWarnAboutMissingSoundPackages()) {
			this.setSoundEnabled(false);
		}

		sb.append("\r\n");
		this.renderCssIncludes(sb);
		this.renderWarnings(sb);
		// A null CSS class string or inline CSS value is printed by String.format as the text
		// "null".
		sb.append(String.format(
				"  <div class=\"BDC_CaptchaDiv %s\" id=\"%s_CaptchaDiv\" " +
				"style=\"width: %dpx !important; height: %dpx !important; %s\">",
				this.getAdditionalCssClasses(),
				this.getCaptchaId(), 
				this.getTotalWidth(), 
				this.getTotalHeight(), 
				this.getAdditionalInlineCss())
				);
		// Every line break in this markup sits inside an HTML comment. Each render step closes the
		// open comment with "-->", writes its element and reopens with "<!--", so the CRLF breaks
		// never become whitespace text between elements. A new step must start with a comment open
		// and leave it open or closed exactly as the next step expects.
		sb.append("<!--");
		sb.append("\r\n");

		this.renderCaptchaImageMarkup(sb);
		this.renderCaptchaIcons(sb);
		this.renderScriptIncludes(sb);
		this.renderHiddenFields(sb);

		sb.append("\r\n");
		sb.append("  </div>");
		sb.append("\r\n");
	}
	
	void renderWarnings(StringBuilder sb) {
		renderTestModeWarning(sb);
	}
	
	protected void renderTestModeWarning(StringBuilder sb) {
		// The warning is written before the Captcha div, outside it.
		if (this.captchaConfiguration.isTestModeEnabled()) {
			sb.append("<p class=\"BDC_Warning\">Test Mode Enabled</p>");
		}
	}
	
	protected void renderCaptchaImageMarkup(StringBuilder sb) {
	    // The leading "-->" closes the comment opened right after the outer Captcha div.
	    sb.append(String.format(" -->" +
				"<div class=\"BDC_CaptchaImageDiv\" id=\"%s_CaptchaImageDiv\" style=\"width: %dpx !important; height: %dpx !important;\">",
				this.getCaptchaId(),
				this.getImageSize().getWidth(), this.getImageSize().getHeight()
				)
				);
	    sb.append("<!--");
	    sb.append("\r\n");

	    if (!this.isHelpLinkEnabled()) {
	    	this.renderPlainImage(sb);
	    } else {
	        // Any other mode writes nothing. The comment opened above stays open and is still
	        // closed by the code below.
	        switch (this.getHelpLinkMode()) {
	        case IMAGE:
	        	this.renderLinkedImage(sb);
	            break;
	        case TEXT:
	        	this.renderPlainImageWithTextLink(sb);
	            break;
	        default:
	            break;
	        }
	    }

	    // This branch must agree with renderCaptchaIcons, which tests the same isRenderIcons().
	    // With icons, the comment is left open for the icons div to close. Without icons, the
	    // comment is closed here, and the script and hidden fields that follow are written outside
	    // any comment.
	    sb.append("\r\n");
	    // close CaptchaImageDiv
	    if (this.isRenderIcons()) {
	        // still an open comment (due to the next div)
	    	sb.append(" -->");
	        sb.append("</div>");
	        sb.append("<!--");
	    } else {
	        // not open anymore
	    	sb.append("  -->");
	    	sb.append("</div>");
	    }
	}
	
	protected void renderPlainImage(StringBuilder sb) {
		sb.append(String.format(
				"   -->" +
	            "<img class=\"BDC_CaptchaImage\" id=\"%s\" src=\"%s\" alt=\"%s\" style=\"%s\" />",
	            this.getImageClientId(),
	            this.getCaptchaImageUrl(),
	            this.getImageTooltip(),
	            this.getCaptchaImageStyleCss()
			));
		sb.append("<!--");
	}
	
	protected void renderLinkedImage(StringBuilder sb) {
		String renderMarkup = "";
	    
	    if (this.isTabIndexSet()) {
	        renderMarkup = String.format(
	                "   -->" +
	                "<a href=\"%s\" title=\"%s\" tabindex=\"%d\" id=\"%s_HelpLink\">" +
	                "<img class=\"BDC_CaptchaImage\" id=\"%s\" src=\"%s\" alt=\"%s\" style=\"%s\" />" +
	                "</a>",
	                this.getHelpLinkUrl(),
	                this.getHelpLinkText(),
	                this.getTabIndex(),
	                this.getCaptchaId(),
	                this.getImageClientId(),
	                this.getCaptchaImageUrl(),
	                this.getImageTooltip(),
	                this.getCaptchaImageStyleCss()
	                );

	        // This advances the tab index so the next focusable Captcha element gets the following
	        // number. With tab index 5, the help link gets 5, reload gets 6 and sound gets 7. A
	        // value of -1 stays -1, so all elements share it. The short cast keeps 16 bits, so
	        // 32767 + 1 becomes -32768. Rendering changes the stored value, so a second render of
	        // this object starts from the advanced number.
	        if (this.getTabIndex() != -1) {
	            this.setTabIndex((short) (this.getTabIndex() + 1));
	        }

	    } else {
	        renderMarkup = String.format(
	                "   -->" +
	                "<a href=\"%s\" title=\"%s\" id=\"%s_HelpLink\">" +
	                "<img class=\"BDC_CaptchaImage\" id=\"%s\" src=\"%s\" alt=\"%s\" style=\"%s\" />" +
	                "</a>",
	                this.getHelpLinkUrl(),
	                this.getHelpLinkText(),
	                this.getCaptchaId(),
	                this.getImageClientId(),
	                this.getCaptchaImageUrl(),
	                this.getImageTooltip(),
	                this.getCaptchaImageStyleCss()
	        );	    
	    }

	    sb.append(renderMarkup);
	    sb.append("<!--");
	}
	
	protected void renderPlainImageWithTextLink(StringBuilder sb) {
		String renderMarkupLink;
		
	    sb.append(String.format(
	            "   -->" +
	            "<div class=\"BDC_CaptchaImageDiv\" style=\"width:%dpx; height:%dpx;\">" + // adjusted div, leaving room for the text link below it
	            "<img class=\"BDC_CaptchaImage\" id=\"%s\" src=\"%s\" alt=\"%s\" style=\"%s\" />" +
	            "</div>",
	            this.getImageSize().getWidth(),
	            this.getAdjustedHeight(),
	            this.getImageClientId(),
	            this.getCaptchaImageUrl(),
	            this.getImageTooltip(),
	            this.getCaptchaImageStyleCss()
	    ));
	    sb.append("<!--");
	    sb.append("\r\n");

	    if (this.isTabIndexSet()) {
	        renderMarkupLink = String.format(
	                "   -->" +
	                "<a href=\"%s\" title=\"%s\" tabindex=\"%d\" style=\"" +
	                "display: block !important; height: %dpx !important; " +
	                "margin: 0 !important; padding: 0 !important; " +
	                "font-size: %dpx !important; line-height: %dpx !important; " +
	                "visibility: visible !important; " +
	                "font-family: Verdana, DejaVu Sans, Bitstream Vera Sans, Verdana Ref, sans-serif !important; " +
	                "vertical-align: middle !important; " +
	                "text-align: center !important; text-decoration: none !important; " +
	                "background-color: #f8f8f8 !important; " +
	                "color: #606060 !important;" +
	                "\">" +
	                "%s" +
	                "</a>",
	                this.getHelpLinkUrl(),
	                this.getHelpLinkText(),
	                this.getTabIndex(),
	                this.getHelpLinkHeight(),
	                this.getHelpLinkFontSize(),
	                this.getHelpLinkHeight(),
	                this.getHelpLinkText()
	        );	    

	        // This advances the tab index the same way as the image help link, so the reload and
	        // sound links follow the text link.
	        if (this.getTabIndex() != -1) {
	            this.setTabIndex((short) (this.getTabIndex() + 1));
	        }	        	        
	    } else {
	        renderMarkupLink = String.format(
	                "   -->" +
	                "<a href=\"%s\" title=\"%s\" style=\"" +
	                "display: block !important; height: %dpx !important; " +
	                "margin: 0 !important; padding: 0 !important; " +
	                "font-size: %dpx !important; line-height: %dpx !important; " +
	                "visibility: visible !important; " +
	                "font-family: Verdana, DejaVu Sans, Bitstream Vera Sans, Verdana Ref, sans-serif !important; " +	                
	                "vertical-align: middle !important; " +
	                "text-align: center !important; text-decoration: none !important; " +
	                "background-color: #f8f8f8 !important; " +
	                "color: #606060 !important;" +
	                "\">" +
	                "%s" +
	                "</a>",
	                this.getHelpLinkUrl(),
	                this.getHelpLinkText(),
	                this.getHelpLinkHeight(),
	                this.getHelpLinkFontSize(),
	                this.getHelpLinkHeight(),
	                this.getHelpLinkText()
	        );
	    }

	    sb.append(renderMarkupLink);
	    sb.append("<!--");
	}
	
	protected void renderCaptchaIcons(StringBuilder sb) {
		if (this.isRenderIcons()) {
			sb.append("\r\n");
		    sb.append(String.format(
						" -->" +
		                "<div class=\"BDC_CaptchaIconsDiv\" id=\"%s_CaptchaIconsDiv\" style=\"width: %dpx !important;\">",
		                this.getCaptchaId(), 
		                this.getIconsDivWidth()
		        ));
		    sb.append("<!--");
		    sb.append("\r\n");

		    // Render anchor if reload is enabled
		    if (this.isReloadEnabled()) {
		        if (this.isTabIndexSet()) {
		        	sb.append(String.format(
		                    "   -->" +
		                    "<a class=\"BDC_ReloadLink\" id=\"%s_ReloadLink\" href=\"#\" " +
		                    "tabindex=\"%d\" title=\"%s\">" +
		                    "<img class=\"BDC_ReloadIcon\" id=\"%s_ReloadIcon\" src=\"%s\" alt=\"%s\" />" +
		                    "</a>",
		                    this.getCaptchaId(),
		                    this.getTabIndex(),
		                    this.getReloadTooltip(),
		                    this.getCaptchaId(),
		                    this.getReloadIconUrl(),
		                    this.getReloadTooltip()
		            ));
		        	sb.append("<!--");

		            // The sound link uses the value left here and does not advance it further.
		            if (this.getTabIndex() != -1) {
		            	this.setTabIndex((short) (this.getTabIndex() + 1));
		            }

		        } else {
		        	sb.append(String.format(
		                    "   -->" +
		                    "<a class=\"BDC_ReloadLink\" id=\"%s_ReloadLink\" href=\"#\" " +
		                    "title=\"%s\">" +
		                    "<img class=\"BDC_ReloadIcon\" id=\"%s_ReloadIcon\" src=\"%s\" alt=\"%s\" />" +
		                    "</a>",
		                    this.getCaptchaId(),
		                    this.getReloadTooltip(),
		                    this.getCaptchaId() ,
		                    this.getReloadIconUrl(),
		                    this.getReloadTooltip()
		            ));
		        	sb.append("<!--");
		        }

		        sb.append("\r\n");
		    }

		    if (this.isSoundEnabled()) {
		        // Available sound gives a normal sound link. A missing package with warnings on
		        // gives a disabled link instead. That link always gets tabindex -255, whatever tab
		        // index is set, so it is left out of keyboard order. It carries the warning as
		        // span content. A missing package with warnings off gives no link at all.
		        if (this.isCaptchaSoundAvailable()) {
		        	if (this.isTabIndexSet()) {
		        		sb.append(String.format(
		                        "   -->" +
		                        "<a rel=\"nofollow\" class=\"BDC_SoundLink\" id=\"%s_SoundLink\" href=\"%s\" " +
		                        "tabindex=\"%d\" title=\"%s\">" +
		                        "<img class=\"BDC_SoundIcon\" id=\"%s_SoundIcon\" src=\"%s\" alt=\"%s\" />" +
		                        "</a>",
		                        this.getCaptchaId(),
		                        this.getCaptchaSoundUrl(),
		                        this.getTabIndex(),
		                        this.getSoundTooltip(),
		                        this.getCaptchaId() ,
		                        this.getSoundIconUrl(),
		                        this.getSoundTooltip()));
		        	} else {
		        		sb.append(String.format(
		                        "   -->" +
		                        "<a rel=\"nofollow\" class=\"BDC_SoundLink\" id=\"%s_SoundLink\" href=\"%s\" " +
		                        "title=\"%s\">" +
		                        "<img class=\"BDC_SoundIcon\" id=\"%s_SoundIcon\" src=\"%s\" alt=\"%s\" />" +
		                        "</a>",
		                        this.getCaptchaId(),
		                        this.getCaptchaSoundUrl(),
		                        this.getSoundTooltip(),
		                        this.getCaptchaId() ,
		                        this.getSoundIconUrl(),
		                        this.getSoundTooltip()));
		        	}
		        	sb.append("<!--");
		        	sb.append("\r\n");
		        } else if (this.captchaConfiguration.isWarnAboutMissingSoundPackages()) {
		        	// Warning icon informing users of the missing Captcha sound package
		        	sb.append(String.format(
		        			"   -->" +
		                    "<a target=\"_blank\" class=\"BDC_DisabledLink\" id=\"%s_SoundLink\" href=\"#\" tabindex=\"%d\">" +
		                    "<img class=\"BDC_SoundIcon\" id=\"%s_SoundIcon\" src=\"%s\" alt=\"\" />" +
		                    "<span>%s</span>" + 
		                    "</a>",
		                    this.getCaptchaId(),
		                    TAB_INDEX_NOT_SET,
		                    this.getCaptchaId(),
		                    this.getSoundIconUrl(),
		                    this.getSoundTooltip()
		            ));
		        	sb.append("<!--");
		        	sb.append("\r\n");
		        }
		    }

		    // The audio placeholder is written whenever sound is enabled, even when no sound link
		    // was written above.
		    if (this.isSoundEnabled()) {
		    	sb.append(String.format(
		    			"   -->" +
		    			"<div class=\"BDC_Placeholder\" id=\"%s\">&nbsp;</div>",
		    			this.getAudioPlaceholderClientId()
		    	));
		    	sb.append("<!--");
		    }

			// This closes the comment left open by the last icon element, then the icons div.
			// Nothing after it is inside a comment.
			sb.append(" -->");
			sb.append("</div>");
		}
	}

	protected void renderScriptIncludes(StringBuilder sb) {
		if (this.isAddScriptInclude()) {
			sb.append("\r\n");
			sb.append(this.getScriptIncludeMarkup());
		}
	}

	protected void renderCssIncludes(StringBuilder sb) {
		if (this.isAddCssInclude()) {
			sb.append("\r\n");
			sb.append("  " + HtmlHelper.stylesheetInclude(CaptchaUrls.getLayoutStyleSheetUrl()));
			sb.append("\r\n");
		}
	}
	
	protected void renderHiddenFields(StringBuilder sb) {
		sb.append("\r\n");
		// The field name is getValidatingInstanceKey(), the same key that
		// getValidatingInstanceId() reads on submit.
		sb.append(HtmlHelper.hiddenField(getValidatingInstanceKey(), getCurrentInstanceId()));
		sb.append("\r\n");
		sb.append(HtmlHelper.hiddenField("BDC_BackWorkaround_" + getCaptchaId(), "0"));
		sb.append("\r\n");

		// Written only while useP() holds. This needs p from getHtml; with p null it throws
		// NullPointerException.
		if (this.useP()) {
			sb.append(HtmlHelper.hiddenField("BDC_Hs_" + getCaptchaId(), p.getHs()));
			sb.append("\r\n");
			sb.append(HtmlHelper.hiddenField("BDC_SP_" + getCaptchaId(), String.valueOf(p.getSP())));
			sb.append("\r\n");
		}
	}

	/****************************
	 * CAPTCHA API
	 *****************************/

	/**
	 * Generates the values rendered into the hidden fields for the given instance
	 * 
	 * @param instanceId Captcha instance ID
	 * @return Generated values
	 */
	public P genPw(String instanceId) {
		return this.captchaBase.getPC().genP(instanceId,
				this.captchaBase.getCodeTimeout());
	}

	/**
	 * Validates the submitted user input; saves the Captcha codes afterwards
	 * 
	 * @return Boolean indicating whether the user completed the Captcha puzzle correctly, or not
	 */
	public boolean validate() {
		String valInstanceId = this.getValidatingInstanceId();
		
		// The instance ID comes from the BDC_VCID_ request parameter. The input goes through
		// getSubmittedUserInput(), which re-decodes it.
		boolean result = this.captchaBase.validate(
				this.getSubmittedUserInput(), 
				valInstanceId,
				ValidationAttemptOrigin.SERVER, 
				this.useP()
		);

		// The code collection is written back after every attempt, whether it passed or failed.
		this.saveCaptchaCodes(this);

		return result;
	}

	/**
	 * Validates the submitted user input from a client-side request; saves the Captcha codes afterwards
	 * 
	 * @return Boolean indicating whether the user completed the Captcha puzzle correctly, or not
	 */
	public boolean ajaxValidate() {
		String valInstanceId = this.getValidatingInstanceId();
		
		// Same as validate(), but the attempt is marked as client-side.
		boolean result = this.captchaBase.validate(
				this.getSubmittedUserInput(), 
				valInstanceId,
				ValidationAttemptOrigin.CLIENT, 
				this.useP()
		);

		this.saveCaptchaCodes(this);
		
		return result;
	}


	/**
	 * Validates user input; saves the Captcha codes afterwards
	 * 
	 * @param userInput
	 *            User input to be validated
	 * @return Boolean indicating whether the user completed the Captcha puzzle correctly, or not
	 */
	public boolean validate(String userInput) {
		String valInstanceId = this.getValidatingInstanceId();
		
		// The given input is re-decoded with the request charset as if it came from a request
		// parameter, so httpRequest must be set.
		boolean result = this.captchaBase.validate(
				getUserInputUTF8(httpRequest, userInput), 
				valInstanceId,
				ValidationAttemptOrigin.SERVER, 
				this.useP()
		);

		this.saveCaptchaCodes(this);

		return result;
	}

	/**
	 * Validates user input from a client-side request; saves the Captcha codes afterwards
	 * 
	 * @param userInput
	 *            User input to be validated
	 * @return Boolean indicating whether the user completed the Captcha puzzle correctly, or not
	 */
	public boolean ajaxValidate(String userInput) {
		String valInstanceId = this.getValidatingInstanceId();
		
		boolean result = this.captchaBase.validate(
				getUserInputUTF8(httpRequest, userInput), 
				valInstanceId,
				ValidationAttemptOrigin.CLIENT, 
				this.useP()
		);

		this.saveCaptchaCodes(this);
		
		return result;
	}

	/**
	 * Validates user input against the given instance; saves the Captcha codes afterwards
	 * 
	 * @param userInput
	 *            User input to be validated
	 * @param valInstanceId
	 *            Instance Id to be validated
	 * @return Boolean indicating whether the user completed the Captcha puzzle correctly, or not
	 */
	public boolean validate(String userInput, String valInstanceId) {
		// Both the input and the instance ID come from the caller. Only the decoding uses
		// httpRequest.
		boolean result = this.captchaBase.validate(
				getUserInputUTF8(httpRequest, userInput), 
				valInstanceId,
				ValidationAttemptOrigin.SERVER, 
				this.useP()
		);

		this.saveCaptchaCodes(this);	
		
		return result;
	}

	/**
	 * Validates user input against the given instance from a client-side request;
	 * saves the Captcha codes afterwards
	 * 
	 * @param userInput
	 *            User input to be validated
	 * @param valInstanceId
	 *            Instance Id to be validated
	 * @return Boolean indicating whether the user completed the Captcha puzzle correctly, or not
	 */
	public boolean ajaxValidate(String userInput, String valInstanceId) {
		boolean result = this.captchaBase.validate(
				getUserInputUTF8(httpRequest, userInput), 
				valInstanceId,
				ValidationAttemptOrigin.CLIENT, 
				this.useP()
		);

		this.saveCaptchaCodes(this);
		
		return result;
	}

	/**
	 * Validates Captcha Id and user input
	 * 
	 * @param request
	 *            Servlet request
	 * @param captchaId
	 *            ID of the Captcha being validated
	 * @param userInput
	 *            User input to be validated
	 * @param validatingInstanceId
	 *            Instance Id to be validated
	 * @return Boolean indicating whether the user completed the Captcha puzzle correctly, or not
	 */
	public static boolean validate(ServletRequest request, String captchaId,
			String userInput, String validatingInstanceId) {
		
		// captchaId must be non-empty, and request must be an HttpServletRequest for the cast
		// below.
		Captcha captcha = load(request, captchaId);
		String userInputUTF8 = getUserInputUTF8((HttpServletRequest) request, userInput);
		boolean result = captcha.getCaptchaBase().validate(
				userInputUTF8,
				validatingInstanceId, 
				ValidationAttemptOrigin.SERVER,
				captcha.useP()
		);

		captcha.saveCaptchaCodes(captcha);	
		
		return result;
	}

	/**
	 * Validates Captcha Id and user input from a client-side request
	 * 
	 * @param request
	 *            Servlet request
	 * @param captchaId
	 *            ID of the Captcha being validated
	 * @param userInput
	 *            User input to be validated
	 * @param validatingInstanceId
	 *            Instance Id to be validated
	 * @return Boolean indicating whether the user completed the Captcha puzzle correctly, or not
	 */
	public static boolean ajaxValidate(ServletRequest request, String captchaId,
			String userInput, String validatingInstanceId) {
		
		Captcha captcha = load(request, captchaId);
		String userInputUTF8 = getUserInputUTF8((HttpServletRequest) request,
				userInput);
		boolean result = captcha.getCaptchaBase().validate(userInputUTF8,
				validatingInstanceId, ValidationAttemptOrigin.CLIENT, captcha.useP());

		captcha.saveCaptchaCodes(captcha);	
		
		return result;

	}

	/* ------------------------------------------------------------
	 * Private Methods
	 * ------------------------------------------------------------ */

	// Whether the hidden-field values are generated, saved and checked
	private boolean useP() {
		// This one condition controls the extra hidden fields, the PC data stored by savePw, and
		// the flag passed to every validate call. It holds only when JavaScript is required, a
		// user input ID is set and test mode is off. load() restores javaScriptRequired and
		// userInputID, so validation sees the same result as rendering once both were saved.
		return this.isJavaScriptRequired() 
				&& this.getUserInputID() != null 
				&& !this.captchaConfiguration.isTestModeEnabled();
	}

	/**
	 * Returns the user input encoded UTF-8
	 * 
	 * @param request
	 *            Servlet request
	 * @param userInput
	 *            User input as string (whatever encoding)
	 * @return user input as a UTF-8 String
	 */
	private static String getUserInputUTF8(
			HttpServletRequest request, String userInput) {
		
		String utf8UserInput;

		try {
			if (request.getCharacterEncoding() == null) {
				// This re-decodes text that the container decoded with the request charset, or
				// with ISO-8859-1 when none is set. For example, "é" sent as the UTF-8 bytes C3 A9
				// arrives as "Ã©". getBytes("8859_1") recovers C3 A9, and decoding them as UTF-8
				// gives "é" again. If the request charset is already UTF-8, the round trip leaves
				// the text unchanged. A null userInput throws NullPointerException, which the
				// catch below does not handle.
				utf8UserInput = new String(userInput.getBytes("8859_1"), "UTF8");
			} else {
				utf8UserInput = new String(userInput.getBytes(request.getCharacterEncoding()), "UTF8");
			}
		} catch (UnsupportedEncodingException e) {
			// Only an unknown charset name lands here. The input is then used exactly as received.
			CaptchaLogging.logError(Captcha.class.getName(),
					"getUserInputUTF8", e);
			// in case of encoding exception just return base user input 
			utf8UserInput = userInput;
		}

		return utf8UserInput;
	}

	/**
	 * Whether this is a free or enterprise version of Captcha
	 * 
	 * @return True if free, otherwise false
	 */
	public static boolean isFree() {
		return false;
	}

	/**
	 * Product info.
	 * 
	 * @return Product info, version, free/enterprise, java version
	 */
	public static String getLibInfo() {
		Map<String, String> productInfo = CaptchaBase.getProductInfo();
		return String.format("%s version %s %s loaded by Java version %s", 
				productInfo.get("name"), 
				productInfo.get("version"), 
				(Captcha.isFree() ? "Free" : "Enterprise"),
				System.getProperty("java.version"));
	}
}
