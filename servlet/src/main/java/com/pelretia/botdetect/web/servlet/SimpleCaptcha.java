package com.pelretia.botdetect.web.servlet;

import com.pelretia.botdetect.CodeStyle;
import com.pelretia.botdetect.HelpLinkMode;
import com.pelretia.botdetect.ImageColorMode;
import com.pelretia.botdetect.ImageFormat;
import com.pelretia.botdetect.ImageSize;
import com.pelretia.botdetect.SoundFormat;
import com.pelretia.botdetect.SoundRegenerationMode;
import com.pelretia.botdetect.configuration.ISimpleCaptchaConfiguration;
import com.pelretia.botdetect.configuration.SimpleCaptchaFileConfiguration;
import com.pelretia.botdetect.internal.core.SimpleCaptchaBase;
import com.pelretia.botdetect.internal.core.captchacode.Code;
import com.pelretia.botdetect.internal.core.captchacode.validation.ValidationAttemptOrigin;
import com.pelretia.botdetect.internal.infrastructure.logging.CaptchaLogging;
import com.pelretia.botdetect.internal.infrastructure.p.P;
import com.pelretia.botdetect.internal.infrastructure.persistence.CaptchaPersistenceException;
import com.pelretia.botdetect.persistence.ISimplePersistenceProvider;
import com.pelretia.botdetect.web.SimpleCaptchaPersistence;
import com.pelretia.botdetect.internal.infrastructure.resources.Resources;
import com.pelretia.botdetect.internal.infrastructure.text.StringHelper;
import com.pelretia.botdetect.internal.support.helplink.HelpLinkHelper;
import com.pelretia.botdetect.internal.support.i18n.Localization;
import com.pelretia.botdetect.web.servlet.exception.CaptchaStyleNameNotFoundException;
import com.pelretia.botdetect.web.HtmlHelper;
import com.pelretia.botdetect.web.ISimpleCaptchaUrlGenerator;
import com.pelretia.botdetect.web.SimpleCaptchaUrls;
import com.pelretia.botdetect.web.SimpleRelativeCaptchaUrls;
import com.pelretia.botdetect.web.servlet.configuration.SimpleCaptchaConfiguration;
import com.pelretia.botdetect.web.servlet.configuration.SimpleCaptchaFileConfigurationManager;

import java.awt.Color;
import java.util.Map;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;

/**
 * The SimpleCaptcha Servlet adapter provides the Web application
 * integration for {@link SimpleCaptchaBase}.
 */
public class SimpleCaptcha
{
  private final SimpleCaptchaBase captchaBase;
  private final ISimpleCaptchaConfiguration captchaConfiguration;
  private final SimpleCaptchaPersistence captchaPersistence;

  private final String userInputID;

  private final String imageTooltip;
  private final String soundTooltip;
  private final String reloadTooltip;

  private final String helpLinkText;

  private final String helpLinkUrl;

  private final boolean reloadEnabled;

  private final Boolean useSmallIcons;
  private final Boolean useHorizontalIcons;

  private final String soundIconUrl;
  private final String reloadIconUrl;
  private final Integer iconsDivWidth;

  private final String additionalCssClasses;
  private final String additionalInlineCss;

  private final boolean addCssInclude;
  private final boolean addScriptInclude;
  private final boolean autoFocusInput;
  private final boolean autoClearInput;
  private final boolean autoUppercaseInput;
  private final boolean autoReloadExpiredCaptchas;
  private final int autoReloadTimeout;

  private final int soundStartDelay;
  private final boolean remoteScriptEnabled;
  private final boolean javaScriptRequired;

  private ImageColorMode imageColorMode;
  /**
   * Advanced while rendering tab-indexed links, so after a render it holds the next index to hand
   * out, not the configured one.
   */
  private int tabIndex;
  private final String yourAppBackendHostName;
  private final String servletRequestPath;

  // generates the URLs of Captcha resources
  private final ISimpleCaptchaUrlGenerator urls;

  private final HttpServletRequest httpRequest;

  /**
   * Assigned by getHtml through genPw and read by renderHiddenFields when useP is true.
   */
  private P p;

  public static final String DEFAULT_CAPTCHA_STYLE_NAME = "defaultCaptcha";

  public static final String MISSING_SOUND_PACKAGE_TOOLTIP = "<em>Captcha sound is enabled, but the pronunciation sound package required for the current locale can not be found.</em>\n<em>To enable Captcha sound for this locale, please deploy the appropriate sound package from the <code>\\BotDetectSounds\\</code> folder in the <code>\\WEB-INF\\</code> folder of your application. For example, use <code>Pronunciation_English_GB.bdsp</code> for British English Captcha sounds.</em>\n<em>To disable this warning and remove the sound icon for the current Captcha locale, add element <code>&lt;warnAboutMissingSoundPackages&gt;false&lt;/warnAboutMissingSoundPackages&gt;</code> in &lt;captchaStyle&gt; section, which is used for configuring the current Captcha in the <code>botdetect.xml</code> configuration file. To remove the sound icon for all locales, simply add element <code>&lt;soundEnabled&gt;false&lt;/soundEnabled&gt;.</em>";

  public SimpleCaptcha(String captchaStyleName, ISimpleCaptchaConfiguration captchaConfiguration,
      SimpleCaptchaPersistence persistence, HttpServletRequest httpRequest)
  {
    // Most settings are copied from the configuration once, here. Later changes to that
    // configuration are not seen by the cached fields. Methods that delegate to captchaBase or
    // captchaConfiguration still read current values.
    this.captchaBase = new SimpleCaptchaBase(captchaStyleName, captchaConfiguration,
        persistence.getPersistenceProvider());
    this.captchaConfiguration = captchaConfiguration;
    this.captchaPersistence = persistence;

    this.userInputID = captchaConfiguration.getUserInputID();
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
    this.additionalCssClasses = captchaConfiguration.getAdditionalCssClasses();
    this.additionalInlineCss = captchaConfiguration.getAdditionalInlineCss();
    this.addCssInclude = captchaConfiguration.isAddCssInclude();
    this.addScriptInclude = captchaConfiguration.isAddScriptInclude();
    this.autoFocusInput = captchaConfiguration.isAutoFocusInput();
    this.autoClearInput = captchaConfiguration.isAutoClearInput();
    this.autoUppercaseInput = captchaConfiguration.isAutoUppercaseInput();
    this.autoReloadExpiredCaptchas = captchaConfiguration.isAutoReloadExpiredCaptchas();
    this.autoReloadTimeout = captchaConfiguration.getAutoReloadTimeout();
    this.soundStartDelay = captchaConfiguration.getSoundStartDelay();
    this.remoteScriptEnabled = captchaConfiguration.isRemoteScriptEnabled();
    this.javaScriptRequired = captchaConfiguration.isJavaScriptRequired();
    this.imageColorMode = captchaConfiguration.getImageColorMode();
    this.tabIndex = captchaConfiguration.getTabIndex();

    // create relative URL provider
    this.urls = SimpleCaptchaUrls.getRelative();

    this.httpRequest = httpRequest;
    this.yourAppBackendHostName = captchaConfiguration.getYourAppBackendHostName();
    this.servletRequestPath = captchaConfiguration.getServletRequestPath();

    SimpleRelativeCaptchaUrls simpleRelativeCaptchaUrls = new SimpleRelativeCaptchaUrls();
    simpleRelativeCaptchaUrls.setCaptchaHandlerPath(yourAppBackendHostName + servletRequestPath);
  }

  /**
   * Retrieves a backing instance of SimpleCaptchaBase that provides core Captcha
   * functionalities like setting configuration parameters and generating or
   * validating Captchas.
   * 
   * @return deeper access to underlying SimpleCaptchaBase instance
   */
  public SimpleCaptchaBase getCaptchaBase()
  {
    return this.captchaBase;
  }

  /**
   * Gets the underlying captcha persistence.
   * 
   * @return Captcha persistence.
   */
  public SimpleCaptchaPersistence getCaptchaPersistence()
  {
    return this.captchaPersistence;
  }

  /**
   * Gets the configuration used by this captcha.
   * 
   * @return The configuration used by this captcha.
   */
  public ISimpleCaptchaConfiguration getConfiguration()
  {
    return this.captchaConfiguration;
  }

  /**
   * Gets the name of the underlying Captcha profile.
   * 
   * @return Captcha profile name.
   */
  public String getCaptchaStyleName()
  {
    return this.captchaBase.getCaptchaStyleName();
  }

  /**
   * Gives access to the current captcha ID.
   * 
   * @return The current captcha's ID.
   * */
  public String getCurrentCaptchaId()
  {
    return this.captchaBase.getCaptchaId();
  }

  /**
   * Gets the name of the HTML INPUT field for collecting the user's response to
   * the captcha challenge.
   * 
   * @return The name of the HTML INPUT field.
   */
  public String getUserInputID()
  {
    return this.userInputID;
  }

  /**
   * Gets the length of the Captcha code that will be shown to the user.
   * 
   * @return The length of the code (number of characters).
   */
  public int getCodeLength()
  {
    return this.captchaBase.getCodeLength();
  }

  /**
   * Gets the type of Captcha code used.
   * 
   * @return The type of Captcha code.
   */
  public CodeStyle getCodeStyle()
  {
    return this.captchaBase.getCodeStyle();
  }

  /**
   * Gets the number of seconds that the client has for responding to the
   * Captcha.
   * 
   * @return The time in seconds after which the Captcha expires.
   */
  public int getCodeTimeout()
  {
    return this.captchaBase.getCodeTimeout();
  }

  /**
   * Gets image size (width and height in pixels) of the Captcha image.
   * 
   * @return Size of the Captcha image.
   */
  public ImageSize getImageSize()
  {
    return this.captchaBase.getImageSize();
  }

  /**
   * Gets image file format of the captcha image.
   * 
   * @return Captcha image file format.
   */
  public ImageFormat getImageFormat()
  {
    return this.captchaBase.getImageFormat();
  }

  /**
   * Gets the captcha image's color mode
   * 
   * @return Image color mode
   */
  public ImageColorMode getImageColorMode()
  {
    return this.imageColorMode;
  }

  /**
   * Gets whether the captcha image is rendered hidden, which is the case for
   * every image color mode other than {@link ImageColorMode#NONE}.
   * 
   * @return true if the captcha image is rendered hidden.
   */
  public boolean isHideCaptchaImage()
  {
    // Every mode except NONE hides the image through the style from getCaptchaImageStyleCss.
    return this.imageColorMode != ImageColorMode.NONE;
  }

  /**
   * Gets the content of 'style' attribute to be rendered in captcha image's
   * &lt;img&gt; tag.
   * 
   * @return CSS content of captcha image's 'style' attribute
   */
  public String getCaptchaImageStyleCss()
  {
    String result = "";
    if (this.isHideCaptchaImage())
    {
      result = "visibility: hidden !important";
    }
    return result;
  }

  /**
   * Gets the custom image color mode's dark color which is used when
   * {@link #getImageColorMode() } is set to {@link ImageColorMode#CUSTOM }.
   * 
   * @return The alternative (dark) background color for the captcha image
   */
  public java.awt.Color getCustomDarkColor()
  {
    return this.captchaBase.getCustomDarkColor();
  }

  /**
   * Gets the custom image color mode's light color which is used when
   * {@link #getImageColorMode() } is set to {@link ImageColorMode#CUSTOM }.
   * 
   * @return The alternative (light) font color for the captcha image
   */
  public java.awt.Color getCustomLightColor()
  {
    return this.captchaBase.getCustomLightColor();
  }

  /**
   * Gets whether the SoundEnabled property is set to true.
   * 
   * @return true if the SoundEnabled property is set to true.
   */
  public boolean isSoundEnabled()
  {
    return this.captchaBase.isSoundEnabled();
  }

  private void setSoundEnabled(boolean soundEnabled)
  {
    this.captchaBase.setSoundEnabled(soundEnabled);
  }

  /**
   * Gets captcha sound's file format.
   * 
   * @return Captcha sound file format.
   */
  public SoundFormat getSoundFormat()
  {
    return this.captchaBase.getSoundFormat();
  }

  /**
   * Gets whether the user can regenerate sound repeatedly, or the regeneration
   * is limited.
   * 
   * @return Sound regeneration mode.
   */
  public SoundRegenerationMode getSoundRegenerationMode()
  {
    return this.captchaBase.getSoundRegenerationMode();
  }

  /**
   * Gets whether sound regeneration is limited.
   * 
   * @return true if sound regeneration is limited.
   */
  public boolean isLimitSoundRegeneration()
  {
    return SoundRegenerationMode.LIMITED == getSoundRegenerationMode();
  }

  /**
   * Gets the current locale used by the {@link SimpleCaptcha} object.
   * 
   * @return The locale string.
   */
  public String getLocale()
  {
    return this.captchaBase.getLocale();
  }

  /**
   * Gets the captcha localization that is currently used.
   * 
   * @return Captcha localization.
   */
  public Localization getLocalization()
  {
    return captchaBase.getLocalization();
  }

  /**
   * Gets the tooltip text shown when the user hovers the mouse over the captcha
   * image.
   * 
   * @return The tooltip text for the captcha image.
   */
  public String getImageTooltip()
  {
    // When StringHelper.hasValue rejects the configured text, the localized tooltip is used
    // instead.
    if (StringHelper.hasValue(imageTooltip))
    {
      return imageTooltip;
    }
    else
    {
      return this.captchaBase.getLocalization().getImageTooltip();
    }
  }

  /**
   * Gets the tooltip text shown when the user hovers the mouse over the captcha
   * sound icon.
   * 
   * @return The tooltip text for the sound icon.
   */
  public String getSoundTooltip()
  {
    // The missing-package warning overrides a configured tooltip. It applies only while sound is
    // enabled and the locale's package is absent.
    if (isSoundPackageMissing() &&
        captchaConfiguration.isWarnAboutMissingSoundPackages())
    {
      return MISSING_SOUND_PACKAGE_TOOLTIP;
    }
    else if (StringHelper.hasValue(soundTooltip))
    {
      return soundTooltip;
    }
    else
    {
      return this.captchaBase.getLocalization().getSoundTooltip();
    }
  }

  /**
   * Gets a value indicating whether the current Captcha locale's sound package
   * is loaded and the Captcha sound is available.
   * 
   * @return true if the Captcha locale's sound package is loaded.
   */
  public boolean isCaptchaSoundAvailable()
  {
    return this.captchaBase.getLocalization().isLocalizedPronunciationAvailable();
  }

  /**
   * Gets a value indicating whether the sound is enabled in current Captcha's configuation but
   * can not be provided due to missing Captcha sound package.
   * 
   * @return true if the sound is enabled but can not be provided.
   */
  public boolean isSoundPackageMissing()
  {
    // False whenever sound is disabled, whatever the package state.
    return this.isSoundEnabled() &&
           !this.isCaptchaSoundAvailable();
  }

  /**
   * Gets the tooltip text shown when the user hovers the mouse over the captcha
   * reload icon.
   * 
   * @return The tooltip text for the captcha reload icon.
   */
  private String getReloadTooltip()
  {
    if (StringHelper.hasValue(reloadTooltip))
    {
      return reloadTooltip;
    }
    else
    {
      return this.captchaBase.getLocalization().getReloadTooltip();
    }
  }

  /**
   * Gets the text of the help link.
   * 
   * @return The text of the help link.
   */
  public String getHelpLinkText()
  {
    // The default text depends on the image width.
    if (StringHelper.hasValue(helpLinkText))
    {
      return helpLinkText;
    }
    else
    {
      return HelpLinkHelper.getDefaultHelpLinkText(this.getImageSize().getWidth());
    }
  }

  /**
   * Gets the web address of the help link text and/or image.
   * 
   * @return The web address of the help link text and/or image.
   */
  private String getHelpLinkUrl()
  {
    if (StringHelper.hasValue(helpLinkUrl))
    {
      return helpLinkUrl;
    }
    else
    {
      return HelpLinkHelper.getDefaultHelpLinkUrl(this.captchaBase.getLocalization());
    }
  }

  /**
   * Gets whether the ReloadEnabled property is set to true.
   * 
   * @return true if the ReloadEnabled property is set to true.
   */
  public boolean isReloadEnabled()
  {
    return this.reloadEnabled;
  }

  /**
   * Specifies whether an icon panel (containing the reload and sound icons) is displayed next to
   * the captcha image. This is true if either or both reload and sound icons are enabled.
   * 
   * @return true if the the panel with icons are shown.
   */
  public boolean isRenderIcons()
  {
    return this.isReloadEnabled() || this.isSoundEnabled();
  }

  /**
   * Specifies whether the Captcha icons are rendered
   * with medium (22px) or smaller (17px) size.
   * Default is true if Captcha height is smaller than 50px.
   * 
   * @return true if small icons are used.
   */
  public boolean isUseSmallIcons()
  {
    // A configured value wins. Otherwise the comparison is strict: a 50px-high image gets medium
    // 22px icons, a 49px one small 17px icons.
    if (null != this.useSmallIcons)
    {
      return this.useSmallIcons;
    }
    else
    {
      // default value: use small icons when Captcha Image is smaller than 50px in height  
      return this.getImageSize().getHeight() < 50;
    }
  }

  /**
   * Specifies whether the icons are displayed next to each other or on top of each other.
   * Default is true is Captcha height is smaller than 40px.
   * 
   * @return true if horizontal icons are used.
   */
  public boolean isUseHorizontalIcons()
  {
    // A configured value wins. Otherwise the comparison is strict: a 40px-high image stacks icons
    // vertically, a 39px one places them side by side. A 40px image thus gets small vertical icons
    // and a 17 + 2 = 19px panel.
    if (null != this.useHorizontalIcons)
    {
      return this.useHorizontalIcons;
    }
    else
    {
      // default value: use horizontal icons when Captcha Image is smaller than 40px in height
      return this.getImageSize().getHeight() < 40;
    }
  }

  /**
   * Retrieves the specified Captcha sound icon URL or the default applicable sound icon
   * URL if sound icon is not specified.
   * 
   * @return URL of the Captcha sound icon.
   */
  public String getSoundIconUrl()
  {
    String soundIconUrl;

    if (StringHelper.hasValue(this.soundIconUrl))
    {
      // return specified sound icon url
      soundIconUrl = this.soundIconUrl;
    }
    else
    {
      // get the default sound icon
      soundIconUrl = this.urls.getDefaultSoundIconUrl();

      // return small icon for small Captcha
      if (this.isUseSmallIcons())
      {
        soundIconUrl = this.urls.getSmallIconUrl(soundIconUrl);
      }
    }

    // Applied after the small-icon choice and also to a configured URL, so the disabled variant is
    // derived from whichever URL was picked.
    if (isSoundPackageMissing() &&
        captchaConfiguration.isWarnAboutMissingSoundPackages())
    {
      soundIconUrl = this.urls.getDisabledIconUrl(soundIconUrl);
    }

    return soundIconUrl;
  }

  /**
   * Retrieves the specified Captcha reload icon URL or the default applicable
   * reload icon URL if reload icon is not specified.
   * 
   * @return URL of the Captcha reload icon.
   */
  public String getReloadIconUrl()
  {
    String reloadIconUrl;

    if (StringHelper.hasValue(this.reloadIconUrl))
    {
      // return specified reload icon url
      reloadIconUrl = this.reloadIconUrl;
    }
    else
    {
      // get the default reload icon
      reloadIconUrl = this.urls.getDefaultReloadIconUrl();

      // return small icon for small Captcha
      if (this.isUseSmallIcons())
      {
        reloadIconUrl = this.urls.getSmallIconUrl(reloadIconUrl);
      }
    }

    return reloadIconUrl;
  }

  /**
   * Gets the width of the Captcha icon panel. Unless specified, it is computed
   * from the default icon size, depending on {@link #isUseHorizontalIcons()}.
   * 
   * @return Captcha icons panel width in CSS pixels.
   */
  public int getIconsDivWidth()
  {
    // A configured width, zero included, wins. Otherwise horizontal small icons give 8 + 2 * 17 =
    // 42px, and vertical medium icons give 22 + 2 = 24px.
    if (null != this.iconsDivWidth)
    {
      return this.iconsDivWidth;
    }
    else
    {
      // default value
      if (this.isUseHorizontalIcons())
      {
        // two icons next to each other plus spacing
        return 8 + 2 * this.getIconSizeDefault();
      }
      else
      {
        // one icon width plus spacing
        return this.getIconSizeDefault() + 2;
      }
    }
  }

  /**
   * Gets the default icon height for current Captcha icon size configuration.
   * 
   * @return Default size of Captcha icons (in pixels).
   */
  protected int getIconSizeDefault()
  {
    return this.isUseSmallIcons() ? 17 : 22;
  }

  /**
   * Specifies whether the Help Link is enabled.
   * 
   * @return true if the help link is enabled.
   */
  private boolean isHelpLinkEnabled()
  {
    return this.captchaBase.isHelpLinkEnabled();
  }

  /**
   * Specifies the mode of the Captcha Help Link: a text link below the Captcha
   * image, or a link on the image itself.
   * 
   * @return The mode of the help link.
   */
  public HelpLinkMode getHelpLinkMode()
  {
    return this.captchaBase.getHelpLinkMode();
  }

  /**
   * Gets image height adjusted for help link display
   * 
   * @return Captcha image height adjusted for help link size
   */
  protected int getAdjustedHeight()
  {
    // Leaves room for the text link whose height is getHelpLinkHeight. Both use 10, so the image
    // div and the link together fill the image height: a 50px image gives 40 + 10.
    return this.captchaBase.getImageSize().getHeight() - 10;
  }

  /**
   * Gets text link's height
   * 
   * @return Height of the text link
   */
  protected int getHelpLinkHeight()
  {
    // Must stay equal to the amount subtracted in getAdjustedHeight.
    return 10;
  }

  /**
   * Gets text link's font size
   * 
   * @return Font size used for text link
   */
  protected int getHelpLinkFontSize()
  {
    return 9;
  }

  /**
   * Gets value of tab index to be assigned to Captcha controls. It is
   * incremented as tab-indexed controls are rendered.
   * 
   * @return Value of tab index.
   */
  public int getTabIndex()
  {
    return this.tabIndex;
  }

  /**
   * Checks if tab index has been specified with this SimpleCaptcha.
   * 
   * @return true if tab index has been specified, false otherwise.
   */
  public boolean isTabIndexSet()
  {
    // -255 means "no tab index". Any other value, including -1 and 0, is written as a tabindex
    // attribute.
    return Captcha.TAB_INDEX_NOT_SET != this.tabIndex;
  }

  /**
   * Gets a space-separated list of CSS classes to add to this Captcha's outer
   * {@code <div>} element of CSS class {@code BDC_CaptchaDiv}.
   * 
   * @return Space-separated list of CSS classes.
   */
  public String getAdditionalCssClasses()
  {
    return this.additionalCssClasses;
  }

  /**
   * Gets additional CSS content to be placed into the Captcha's outer
   * {@code <div>} element of CSS class {@code BDC_CaptchaDiv}.
   * 
   * @return The CSS content.
   */
  public String getAdditionalInlineCss()
  {
    return this.additionalInlineCss;
  }

  /**
   * Gets whether a link to the layout stylesheet file is included in the
   * Captcha markup. Set to false if the layout stylesheet file is included with
   * other CSS files in your web page.
   * 
   * @return true if a link to the layout stylesheet file is added when
   * rendering the Captcha markup.
   */
  public boolean isAddCssInclude()
  {
    return this.addCssInclude;
  }

  /**
   * Gets total Captcha control's width including captcha image, icons and
   * padding.
   * 
   * @return Total width of captcha control.
   */
  public int getTotalWidth()
  {
    int result = this.getImageSize().getWidth();

    // icons panel width plus spacing
    if (this.isRenderIcons())
    {
      // Adds 6px spacing plus the icon panel, e.g. 250 + 6 + 42 = 298 for horizontal small icons.
      result += (6 + this.getIconsDivWidth());
    }

    return result;
  }

  /**
   * Gets total Captcha control's height.
   * 
   * @return Total height of captcha control.
   */
  public int getTotalHeight()
  {
    return this.getImageSize().getHeight();
  }

  /**
   * Gets whether a script include is added to the Captcha markup. Set to false
   * if the script file is included with other scripts in your web page.
   * 
   * @return true if a link to the script file is added when rendering the
   * Captcha markup.
   */
  public boolean isAddScriptInclude()
  {
    return this.addScriptInclude;
  }

  /**
   * Returns a markup containing reference to the Captcha's JavaScript file.
   * This is useful when you work with partial page load (AJAX), when the page
   * that uses Captcha JS file is dynamically loaded without being reloaded and
   * the Captcha JS is not hence loaded. To load the Captcha JS file via AJAX,
   * retrieve the script markup by calling this method, then parse the
   * &lt;script&gt; element out of it and inject it into your document.
   * 
   * @return A markup containing reference to the Captcha's JavaScript file.
   */
  public String getScriptIncludeMarkup()
  {
    return HtmlHelper.scriptInclude(this.urls.getScriptIncludeUrl(this.getCaptchaStyleName(), getCurrentCaptchaId()));
  }

  public boolean isAutoUppercaseInput()
  {
    return autoUppercaseInput;
  }

  public boolean isAutoFocusInput()
  {
    return autoFocusInput;
  }

  public boolean isAutoClearInput()
  {
    return autoClearInput;
  }

  /**
   * Returns whether the Captcha is enabled to automatically reload on expiry
   * 
   * @return Boolean value
   */
  public boolean isAutoReloadExpiredCaptchas()
  {
    return autoReloadExpiredCaptchas;
  }

  /**
   * Returns time interval in seconds until which expired Captcha should be
   * automatically reloaded
   * 
   * @return Timeout value in seconds as an integer
   */
  public int getAutoReloadTimeout()
  {
    return autoReloadTimeout;
  }

  /**
   * Return start delay until when Captcha sound play should start
   * after the user pressed it
   * 
   * @return Time interval as an integer after which sound should
   * start playing
   */
  public int getSoundStartDelay()
  {
    return soundStartDelay;
  }

  /**
   * Returns true if remote JS script references are enabled. Always false for
   * local requests.
   * 
   * @return Boolean value
   */
  public boolean isRemoteScriptEnabled()
  {
    // Local requests always get false, whatever the configuration says.
    boolean result = this.remoteScriptEnabled;

    // override the current instance setting for local requests
    if (HttpHelper.isLocalRequest(httpRequest))
    {
      result = false;
    }

    return result;
  }

  /**
   * Returns the current HTTP request.
   * 
   * @return Current HTTP request.
   */
  public HttpServletRequest getHttpServletRequest()
  {
    return this.httpRequest;
  }

  /**
   * Returns the configured servlet request path of the Captcha handler.
   * 
   * @return Servlet request path.
   */
  public String getServletRequestPath()
  {
    return this.servletRequestPath;
  }

  /**
   * Returns the configured backend host name of your application.
   * 
   * @return Backend host name.
   */
  public String getYourAppBackendHostName()
  {
    return this.yourAppBackendHostName;
  }

  /**
   * Gets the URL string provider for current Captcha. Use it to generate the
   * URLs for your Captcha resources.
   * 
   * @return Captcha URL generator.
   */
  public ISimpleCaptchaUrlGenerator getUrlGenerator()
  {
    return this.urls;
  }

  /**
   * Retrieves the Captcha image URL.
   * 
   * @return URL of the Captcha image.
   */
  public String getCaptchaImageUrl()
  {
    return this.urls.getCaptchaImageUrl(this.getCaptchaStyleName(), this.getCurrentCaptchaId());
  }

  /**
   * Retrieves the Captcha sound URL.
   * 
   * @return URL of the Captcha sound.
   */
  public String getCaptchaSoundUrl()
  {
    return this.urls.getCaptchaSoundUrl(this.getCaptchaStyleName(), this.getCurrentCaptchaId());
  }

  /**
   * Retrieves the Captcha layout style sheet URL.
   * 
   * @return URL of the Captcha layout style sheet.
   */
  public String getLayoutStyleSheetUrl()
  {
    return this.urls.getLayoutStyleSheetUrl();
  }

  /**
   * Returns the captcha image HTML element ID.
   * 
   * @return HTML element ID of the captcha image.
   */
  public String getImageClientId()
  {
    return this.getCaptchaStyleName() + "_CaptchaImage";
  }

  public String getAudioPlaceholderClientId()
  {
    return this.getCaptchaStyleName() + "_AudioPlaceholder";
  }

  public String getValidatingCaptchaIdKey()
  {
    return "BDC_VCID_" + this.getCaptchaStyleName();
  }

  /**
   * Gets ID of the captcha challenge sent back from the client in hidden input
   * field, in order to get it validated by your backend server. This ID
   * identifies the Captcha challenge that the client is responding to.
   * 
   * Hidden input name is "BDC_VCID_" + captcha style name.
   * 
   * @return The ID of the captcha challenge for which the user input is
   * validated
   */
  public String getValidatingCaptchaId()
  {
    // Null when the submitted request lacks the hidden field written by renderHiddenFields.
    return this.httpRequest.getParameter(this.getValidatingCaptchaIdKey());
  }

  /**
   * Returns whether JavaScript is required for captcha validation.
   * 
   * @return Boolean stating whether JavaScript is required.
   */
  public boolean isJavaScriptRequired()
  {
    return javaScriptRequired;
  }

  /**
   * Clears the current persistence provider.
   */
  public void clear()
  {
    try
    {
      // Any failure from the provider, checked or unchecked, is rethrown wrapped in
      // CaptchaPersistenceException.
      this.captchaPersistence.getPersistenceProvider().clear();
    }
    catch (Exception ex)
    {
      throw new CaptchaPersistenceException(ex);
    }
  }

  /**
   * Saves Captcha's Code object to Persistence
   * 
   * @param key Persistence key
   * @param code Captcha code
   */
  public void saveCode(String key, Code code)
  {
    this.captchaPersistence.saveCode(key, code);
  }

  /**
   * Saves Captcha's P object to Persistence
   * 
   * @param simpleCaptcha Captcha object
   * @param captchaId Captcha ID
   */
  public void savePw(SimpleCaptcha simpleCaptcha, String captchaId)
  {
    // Uses the passed captcha's useP and PC but this instance's persistence. Nothing is stored
    // when useP is false.
    if (simpleCaptcha.useP())
    {
      this.captchaPersistence.savePC(captchaId, simpleCaptcha.getCaptchaBase().getPC());
    }
  }

  /**
   * Saves SimpleCaptcha object to Persistence
   * 
   * @param simpleCaptcha Captcha object
   */
  public void save(SimpleCaptcha simpleCaptcha)
  {
    savePw(simpleCaptcha, simpleCaptcha.getCurrentCaptchaId());
  }

  /**
   * Loads SimpleCaptcha with the given CaptchaStyleName, using the persistence
   * provider specified in captcha configuration.
   * 
   * @param request HTTP request.
   * @param captchaStyleName Captcha style name.
   * @return The SimpleCaptcha object.
   */
  public static SimpleCaptcha load(ServletRequest request, String captchaStyleName)
  {
    // A request that is not an HttpServletRequest fails here with ClassCastException.
    HttpServletRequest httpRequest = (HttpServletRequest)request;

    // read BotDetect's XML config file
    SimpleCaptchaFileConfigurationManager fileConfigManager =
        new SimpleCaptchaFileConfigurationManager(httpRequest);
    SimpleCaptchaFileConfiguration fileConfiguration = fileConfigManager.loadConfig();

    // resolve the instance's config settings from the layered configuration
    ISimpleCaptchaConfiguration captchaConfiguration =
        new SimpleCaptchaConfiguration(httpRequest, fileConfiguration,
                                       captchaStyleName);

    // let configuration set up error logging
    new CaptchaLogging(captchaConfiguration.isErrorLoggingEnabled());

    // The default style name skips the section lookup, so it works without a matching section in
    // the configuration file. Any other name must have a section. The check runs before the
    // persistence provider is created, so a bad name fails before that step.
    if (!captchaStyleName.equals(DEFAULT_CAPTCHA_STYLE_NAME))
    {
      // fail early for wrong CaptchaStyleName
      if (!StringHelper.hasValue(captchaStyleName) ||
          fileConfiguration.getCaptchaStyleSectionByName(captchaStyleName) == null)
      {
        throw new CaptchaStyleNameNotFoundException(
            String.format(Resources.getCaptchaStyleNameNotFoundErrorMessage(), captchaStyleName));
      }
    }

    // create the captcha persistence provider specified in captcha configuration
    // and inject it - to be used internally by SimpleCaptchaBase
    ISimplePersistenceProvider persistenceProvider =
        captchaConfiguration.getPersistenceProvider();

    // Each call builds a new configuration, a new SimpleCaptchaPersistence wrapper and a new
    // SimpleCaptcha.
    return new SimpleCaptcha(captchaStyleName, captchaConfiguration,
                             new SimpleCaptchaPersistence(persistenceProvider), httpRequest);
  }

  /**
   * Loads SimpleCaptcha with the default CaptchaStyleName.
   * 
   * @param request HTTP request.
   * @return The SimpleCaptcha object.
   */
  public static SimpleCaptcha load(ServletRequest request)
  {
    return load(request, DEFAULT_CAPTCHA_STYLE_NAME);
  }

  /**
   * Once the captcha profile has been configured, this method is used to get
   * the HTML markup needed to display the captcha control on your Web page.
   * 
   * @return The captcha HTML.
   */
  public String getHtml()
  {
    // clear the current persistence provider
    this.clear();

    // Order matters. clear runs first so that the value stored by save is written after it. p must
    // be assigned before renderXhtml11Strict, because renderHiddenFields reads it. genPw is called
    // even when useP is false; save then stores nothing.
    this.p = this.genPw(this.getCurrentCaptchaId());
    this.save(this);

    StringBuilder sb = new StringBuilder();
    this.renderXhtml11Strict(sb);

    return sb.toString();
  }

  /**
   * Renders Captcha markup in valid XHTML 1.1 Strict format. Uses the Captcha
   * control's outer &lt;div&gt; element for positioning the Captcha.
   * 
   * @param htmlWriter builder the markup is appended to
   */
  public void renderXhtml11Strict(StringBuilder htmlWriter)
  {
    // disable sound when the sound package is missing and
    // <warnAboutMissingSoundPackages> was set to false
    if (!this.isCaptchaSoundAvailable() &&
        !captchaConfiguration.isWarnAboutMissingSoundPackages())
    {
      // This changes the state held by captchaBase, so it must run before anything below reads
      // isSoundEnabled: total width, icon panel, sound link and placeholder. After it, a missing
      // sound package with warnings turned off gives no sound icon, no placeholder and a narrower
      // control.
      this.setSoundEnabled(false);
    }

    // The markup is stitched with HTML comments. Each fragment that ends with "<!--" is closed by
    // the next fragment's leading "-->", so the line breaks and indentation between tags fall
    // inside comments and add no whitespace text between the elements. Any fragment added here
    // must keep this pairing.
    htmlWriter.append("\r\n");
    this.renderCssIncludes(htmlWriter);
    this.renderWarnings(htmlWriter);
    // The size comes from getTotalWidth and getTotalHeight. Example: a 250x50 image with reload
    // only and vertical medium icons gives 250 + 6 + (22 + 2) = 280px wide and 50px high.
    htmlWriter.append(String.format("  <div class=\"BDC_CaptchaDiv %s\" id=\"%s_CaptchaDiv\" style=\"width: %dpx !important; height: %dpx !important; %s\"><!--",
                                    this.getAdditionalCssClasses(),
                                    this.getCaptchaStyleName(),
                                    this.getTotalWidth(),
                                    this.getTotalHeight(),
                                    this.getAdditionalInlineCss()));

    htmlWriter.append("\r\n");
    this.renderCaptchaImageMarkup(htmlWriter);
    this.renderCaptchaIcons(htmlWriter);
    this.renderScriptIncludes(htmlWriter);
    this.renderHiddenFields(htmlWriter);
    htmlWriter.append("\r\n");
    htmlWriter.append("  </div>");
    htmlWriter.append("\r\n");
  }

  void renderWarnings(StringBuilder htmlWriter)
  {
    this.renderTestModeWarning(htmlWriter);
  }

  protected void renderTestModeWarning(StringBuilder htmlWriter)
  {
    // Written before the captcha div, outside the comment-stitched markup.
    if (this.captchaConfiguration.isTestModeEnabled())
    {
      htmlWriter.append("<p class=\"BDC_Warning\">" + "Test Mode Enabled" + "</p>");
    }
  }

  protected void renderCaptchaImageMarkup(StringBuilder htmlWriter)
  {
    htmlWriter.append(String.format(" --><div class=\"BDC_CaptchaImageDiv\" id=\"%s_CaptchaImageDiv\" style=\"width: %dpx !important; height: %dpx !important;\"><!--",
                                    this.getCaptchaStyleName(),
                                    this.getImageSize().getWidth(),
                                    this.getImageSize().getHeight()));

    htmlWriter.append("\r\n");

    if (!this.isHelpLinkEnabled())
    {
      this.renderPlainImage(htmlWriter);
    }
    else
    {
      // Only IMAGE and TEXT write an image. Any other mode value renders no img element.
      switch (this.getHelpLinkMode())
      {
        case IMAGE:
          this.renderLinkedImage(htmlWriter);
          break;

        case TEXT:
          this.renderPlainImageWithTextLink(htmlWriter);
          break;
      }
    }

    htmlWriter.append("\r\n");

    // The trailing "<!--" is written only when renderCaptchaIcons will open with "-->". Both
    // methods test isRenderIcons, so the two tests must stay in step or the icon markup ends up
    // inside a comment.
    if (this.isRenderIcons())
    {
      htmlWriter.append(" --></div><!--");
    }
    else
    {
      htmlWriter.append("  --></div>");
    }
  }

  protected void renderPlainImage(StringBuilder htmlWriter)
  {
    htmlWriter.append(String.format("   --><img class=\"BDC_CaptchaImage\" id=\"%s\" src=\"%s\" alt=\"%s\" style=\"%s\" /><!--",
                                    this.getImageClientId(),
                                    this.getCaptchaImageUrl(),
                                    this.getImageTooltip(),
                                    this.getCaptchaImageStyleCss()));
  }

  protected void renderLinkedImage(StringBuilder htmlWriter)
  {
    if (this.isTabIndexSet())
    {
      htmlWriter.append(String.format("   --><a href=\"%s\" title=\"%s\" tabindex=\"%d\" id=\"%s_HelpLink\"><img class=\"BDC_CaptchaImage\" id=\"%s\" src=\"%s\" alt=\"%s\" style=\"%s\" /></a><!--",
                                      this.getHelpLinkUrl(),
                                      this.getHelpLinkText(),
                                      this.getTabIndex(),
                                      this.getCaptchaStyleName(),
                                      this.getImageClientId(),
                                      this.getCaptchaImageUrl(),
                                      this.getImageTooltip(),
                                      this.getCaptchaImageStyleCss()));

      // to prevent same tab indexes for several different controls
      if (this.getTabIndex() != -1)
      {
        // A tabIndex of -1 is left unchanged, so every control keeps -1. Other values advance by
        // one per tab-indexed control: image link, then reload link. The (short) cast wraps values
        // past 32767 to negative. Because tabIndex is a field, a second render on the same
        // instance continues from where the first stopped.
        this.tabIndex = (short)(this.getTabIndex() + 1);
      }
    }
    else
    {
      htmlWriter.append(String.format("   --><a href=\"%s\" title=\"%s\" id=\"%s_HelpLink\"><img class=\"BDC_CaptchaImage\" id=\"%s\" src=\"%s\" alt=\"%s\" style=\"%s\" /></a><!--",
                                      this.getHelpLinkUrl(),
                                      this.getHelpLinkText(),
                                      this.getCaptchaStyleName(),
                                      this.getImageClientId(),
                                      this.getCaptchaImageUrl(),
                                      this.getImageTooltip(),
                                      this.getCaptchaImageStyleCss()));
    }
  }

  protected void renderPlainImageWithTextLink(StringBuilder htmlWriter)
  {
    // The inner div gets the adjusted height, not the full image height. The link below adds the
    // remaining getHelpLinkHeight pixels.
    htmlWriter.append(String.format("   --><div class=\"BDC_CaptchaImageDiv\" style=\"width:%dpx; height:%dpx;\"><img class=\"BDC_CaptchaImage\" id=\"%s\" src=\"%s\" alt=\"%s\" style=\"%s\" /></div><!--",
                                    this.getImageSize().getWidth(),
                                    this.getAdjustedHeight(),
                                    this.getImageClientId(),
                                    this.getCaptchaImageUrl(),
                                    this.getImageTooltip(),
                                    this.getCaptchaImageStyleCss()));

    htmlWriter.append("\r\n");
    if (this.isTabIndexSet())
    {
      htmlWriter.append(String.format("   --><a href=\"%s\" title=\"%s\" tabindex=\"%d\" style=\"display: block !important; height: %dpx !important; margin: 0 !important; padding: 0 !important; font-size: %dpx !important; line-height: %dpx !important; visibility: visible !important; font-family: Verdana, DejaVu Sans, Bitstream Vera Sans, Verdana Ref, sans-serif !important; vertical-align: middle !important; text-align: center !important; text-decoration: none !important; background-color: #f8f8f8 !important; color: #606060 !important;\">%s</a><!--",
                                      this.getHelpLinkUrl(),
                                      this.getHelpLinkText(),
                                      this.getTabIndex(),
                                      this.getHelpLinkHeight(),
                                      this.getHelpLinkFontSize(),
                                      this.getHelpLinkHeight(),
                                      this.getHelpLinkText()));

      // to prevent same tab indexes for several different controls
      if (this.getTabIndex() != -1)
      {
        // Same rule as for the linked image: -1 stays fixed, any other value advances by one,
        // wrapped to short.
        this.tabIndex = (short)(this.getTabIndex() + 1);
      }
    }
    else
    {
      htmlWriter.append(String.format("   --><a href=\"%s\" title=\"%s\" style=\"display: block !important; height: %dpx !important; margin: 0 !important; padding: 0 !important; font-size: %dpx !important; line-height: %dpx !important; visibility: visible !important; font-family: Verdana, DejaVu Sans, Bitstream Vera Sans, Verdana Ref, sans-serif !important; vertical-align: middle !important; text-align: center !important; text-decoration: none !important; background-color: #f8f8f8 !important; color: #606060 !important;\">%s</a><!--",
                                      this.getHelpLinkUrl(),
                                      this.getHelpLinkText(),
                                      this.getHelpLinkHeight(),
                                      this.getHelpLinkFontSize(),
                                      this.getHelpLinkHeight(),
                                      this.getHelpLinkText()));
    }
  }

  protected void renderCaptchaIcons(StringBuilder htmlWriter)
  {
    if (this.isRenderIcons())
    {
      htmlWriter.append("\r\n");
      htmlWriter.append(String.format(" --><div class=\"BDC_CaptchaIconsDiv\" id=\"%s_CaptchaIconsDiv\" style=\"width: %dpx !important;\"><!--",
                                      this.getCaptchaStyleName(),
                                      this.getIconsDivWidth()));
      htmlWriter.append("\r\n");

      if (this.isReloadEnabled())
      {
        if (this.isTabIndexSet())
        {
          htmlWriter.append(String.format("   --><a class=\"BDC_ReloadLink\" id=\"%s_ReloadLink\" href=\"#\" tabindex=\"%d\" title=\"%s\"><img class=\"BDC_ReloadIcon\" id=\"%s_ReloadIcon\" src=\"%s\" alt=\"%s\" /></a><!--",
                                          this.getCaptchaStyleName(),
                                          this.getTabIndex(),
                                          this.getReloadTooltip(),
                                          this.getCaptchaStyleName(),
                                          this.getReloadIconUrl(),
                                          this.getReloadTooltip()));

          // to prevent same tab indexes for several different controls
          if (this.getTabIndex() != -1)
          {
            // Same rule: -1 stays fixed, any other value advances by one, wrapped to short. The
            // sound link that follows reuses the advanced value without advancing it again.
            this.tabIndex = (short)(this.getTabIndex() + 1);
          }
        }
        else
        {
          htmlWriter.append(String.format("   --><a class=\"BDC_ReloadLink\" id=\"%s_ReloadLink\" href=\"#\" title=\"%s\"><img class=\"BDC_ReloadIcon\" id=\"%s_ReloadIcon\" src=\"%s\" alt=\"%s\" /></a><!--",
                                          this.getCaptchaStyleName(),
                                          this.getReloadTooltip(),
                                          this.getCaptchaStyleName(),
                                          this.getReloadIconUrl(),
                                          this.getReloadTooltip()));
        }

        htmlWriter.append("\r\n");
      }

      if (this.isSoundEnabled())
      {
        if (this.isCaptchaSoundAvailable())
        {
          if (this.isTabIndexSet())
          {
            htmlWriter.append(String.format("   --><a rel=\"nofollow\" class=\"BDC_SoundLink\" id=\"%s_SoundLink\" href=\"%s\" tabindex=\"%d\" title=\"%s\"><img class=\"BDC_SoundIcon\" id=\"%s_SoundIcon\" src=\"%s\" alt=\"%s\" /></a><!--",
                                            this.getCaptchaStyleName(),
                                            this.getCaptchaSoundUrl(),
                                            this.getTabIndex(),
                                            this.getSoundTooltip(),
                                            this.getCaptchaStyleName(),
                                            this.getSoundIconUrl(),
                                            this.getSoundTooltip()));
          }
          else
          {
            htmlWriter.append(String.format("   --><a rel=\"nofollow\" class=\"BDC_SoundLink\" id=\"%s_SoundLink\" href=\"%s\" title=\"%s\"><img class=\"BDC_SoundIcon\" id=\"%s_SoundIcon\" src=\"%s\" alt=\"%s\" /></a><!--",
                                            this.getCaptchaStyleName(),
                                            this.getCaptchaSoundUrl(),
                                            this.getSoundTooltip(),
                                            this.getCaptchaStyleName(),
                                            this.getSoundIconUrl(),
                                            this.getSoundTooltip()));
          }

          htmlWriter.append("\r\n");
        }
        else if (captchaConfiguration.isWarnAboutMissingSoundPackages())
        {
          // This link always carries tabindex -255, the value isTabIndexSet treats as unset,
          // whatever index is configured. A negative tabindex keeps it out of keyboard tab order.
          // The tooltip text holds HTML and is placed in the span as markup, not in an attribute.
          htmlWriter.append(String.format("   --><a target=\"_blank\" class=\"BDC_DisabledLink\" id=\"%s_SoundLink\" href=\"#\" tabindex=\"%d\"><img class=\"BDC_SoundIcon\" id=\"%s_SoundIcon\" src=\"%s\" alt=\"\" /><span>%s</span></a><!--",
                                          this.getCaptchaStyleName(),
                                          Captcha.TAB_INDEX_NOT_SET,
                                          this.getCaptchaStyleName(),
                                          this.getSoundIconUrl(),
                                          this.getSoundTooltip()));

          htmlWriter.append("\r\n");
        }
      }

      if (this.isSoundEnabled())
      {
        // Rendered whenever sound is enabled, including the missing-package warning case where no
        // working sound link exists.
        htmlWriter.append(String.format("   --><div class=\"BDC_Placeholder\" id=\"%s\">&nbsp;</div><!--",
                                        this.getAudioPlaceholderClientId()));
      }

      htmlWriter.append(" --></div>");
    }
  }

  protected void renderScriptIncludes(StringBuilder htmlWriter)
  {
    if (this.isAddScriptInclude())
    {
      htmlWriter.append("\r\n");
      htmlWriter.append(this.getScriptIncludeMarkup());
    }
  }

  protected void renderCssIncludes(StringBuilder htmlWriter)
  {
    if (this.isAddCssInclude())
    {
      htmlWriter.append("\r\n");
      // Written before the outer div, so the stylesheet link precedes the captcha markup.
      htmlWriter.append("  ").append(HtmlHelper.stylesheetInclude(this.getLayoutStyleSheetUrl()));
      htmlWriter.append("\r\n");
    }
  }

  protected void renderHiddenFields(StringBuilder htmlWriter)
  {
    htmlWriter.append("\r\n");
    // The field name must equal getValidatingCaptchaIdKey, because getValidatingCaptchaId reads
    // this value back from the submitted request.
    htmlWriter.append(HtmlHelper.hiddenField(this.getValidatingCaptchaIdKey(), this.getCurrentCaptchaId()));
    htmlWriter.append("\r\n");
    htmlWriter.append(HtmlHelper.hiddenField("BDC_BackWorkaround_" + this.getCaptchaStyleName(), "0"));
    htmlWriter.append("\r\n");

    // add the Hs and SP fields if M is used
    if (useP())
    {
      // This reads p, which getHtml assigns through genPw before rendering. When rendering starts
      // without that step, p is still null here.
      htmlWriter.append(HtmlHelper.hiddenField("BDC_Hs_" + this.getCaptchaStyleName(), p.getHs()));
      htmlWriter.append("\r\n");
      htmlWriter.append(HtmlHelper.hiddenField("BDC_SP_" + this.getCaptchaStyleName(), String.valueOf(p.getSP())));
      htmlWriter.append("\r\n");
    }
  }

  /**
   * Generates M challenge and return M object with SP and Hs values,
   * needed for client-side captcha code generation
   * 
   * @param captchaId current captcha ID
   * @return P   
   */
  public P genPw(String captchaId)
  {
    // Passes the captcha's code timeout, the same value getCodeTimeout reports, along with the ID.
    return this.captchaBase.getPC().genP(captchaId, this.captchaBase.getCodeTimeout());
  }

  /**
   * Validates the user input against the currently active captcha instance that
   * is stored in persistence provider.
   * Uses the validating captcha ID from the request.
   * This method should be called on form submit, in the form action method.
   * 
   * @param userInput user entered captcha code
   * @return Returns true if the code has been entered correctly.
   */
  public boolean validate(String userInput)
  {
    // getParameter returns null when the request has no such field. The ID is passed on to
    // preValidate and validate as is.
    String captchaId = this.getValidatingCaptchaId();
    preValidate(captchaId);

    // Get the code as UTF8 encoded string.
    String utf8Code = getUserInputUTF8(this.httpRequest, userInput);

    // Server-side origin. The AJAX variants pass CLIENT instead, with otherwise identical steps.
    return this.captchaBase.validate(utf8Code, captchaId, ValidationAttemptOrigin.SERVER, this.useP());
  }

  /**
   * Validates the user input against the currently active captcha instance that
   * is stored in persistence provider. This method should be called from AJAX
   * automatic form validation action method.
   * 
   * @param userInput user entered captcha code
   * @return Returns true if the code has been entered correctly.
   */
  public boolean ajaxValidate(String userInput)
  {
    String captchaId = this.getValidatingCaptchaId();
    preValidate(captchaId);

    // Get the code as UTF8 encoded string.
    String utf8Code = getUserInputUTF8(this.httpRequest, userInput);

    return this.captchaBase.validate(utf8Code, captchaId, ValidationAttemptOrigin.CLIENT, this.useP());
  }

  /**
   * Validates the user input against the captcha instance with the given ID.
   * This method should be called on form submit, in the form action method.
   * 
   * @param userInput user entered captcha code
   * @param captchaId Captcha ID
   * @return Returns true if the code has been entered correctly.
   */
  public boolean validate(String userInput, String captchaId)
  {
    this.preValidate(captchaId);
    // Get the code as UTF8 encoded string.
    String utf8Code = getUserInputUTF8(this.httpRequest, userInput);

    return this.captchaBase.validate(utf8Code, captchaId, ValidationAttemptOrigin.SERVER, this.useP());
  }

  /**
   * Validates the user input against the captcha instance with the given ID.
   * This method should be called from AJAX automatic form validation action
   * method.
   * 
   * @param userInput user entered captcha code
   * @param captchaId Captcha ID
   * @return Returns true if the code has been entered correctly.
   */
  public boolean ajaxValidate(String userInput, String captchaId)
  {
    this.preValidate(captchaId);

    // Get the code as UTF8 encoded string.
    String utf8Code = getUserInputUTF8(this.httpRequest, userInput);

    return this.captchaBase.validate(utf8Code, captchaId, ValidationAttemptOrigin.CLIENT, this.useP());
  }

  private void preValidate(String captchaId)
  {
    // Loads the stored PC for this ID into captchaBase before captchaBase.validate runs. It is
    // skipped under the same useP condition as savePw, so the save side and the load side always
    // agree on whether anything was persisted.
    if (useP())
    {
      this.captchaPersistence.loadPC(captchaBase, captchaId);
    }
  }

  private boolean useP()
  {
    // True only when JavaScript is required, a user input ID is configured (non-null) and test
    // mode is off. It gates savePw, preValidate and the extra hidden fields, so saving, loading
    // and rendering always switch together.
    return isJavaScriptRequired() && getUserInputID() != null &&
           !captchaConfiguration.isTestModeEnabled();
  }

  /**
   * Gets the captcha input as UTF8 encoded string.
   *
   * @param httpRequest The request from which the entered value will be taken.
   * @param entered The entered captcha code.
   * @return The UTF8 encoded code string.
   */
  private static String getUserInputUTF8(HttpServletRequest httpRequest, String entered)
  {
    String utf8Input;
    try
    {
      // re-encode the input's bytes (Latin-1 if no encoding is set) as UTF8
      if (httpRequest.getCharacterEncoding() == null)
      {
        // Without a declared encoding, servlet containers decode parameters as ISO-8859-1. Getting
        // the Latin-1 bytes recovers the original bytes, which are then decoded as UTF-8. Example:
        // "é" sent as UTF-8 bytes C3 A9 arrives as "Ã©" and comes back as "é".
        utf8Input = new String(entered.getBytes("8859_1"), "UTF8");
      }
      else
      {
        // The same byte round trip is applied with the declared encoding. When that encoding is
        // already UTF-8, the result equals the input for valid text.
        utf8Input = new String(entered.getBytes(httpRequest.getCharacterEncoding()), "UTF8");
      }
    }
    catch (Exception ex)
    {
      // An unsupported encoding name or a null input ends up here. The input is then returned
      // unchanged, null included.
      CaptchaLogging.logError(SimpleCaptcha.class.getName(), "getUserInputUTF8", ex);
      // if we've failed, just use the input as it is
      utf8Input = entered;
    }

    return utf8Input;
  }

  public static boolean isFree()
  {
    return false;
  }

  public static String getLibInfo()
  {
    Map<?, ?> productInfo = SimpleCaptchaBase.getProductInfo();

    // isFree always returns false, so the edition shown is always Enterprise.
    return String.format("%s version %s %s loaded by Java version %s",
                         productInfo.get("name"),
                         productInfo.get("version"),
                         (isFree() ? "Free" : "Enterprise"),
                         System.getProperty("java.version"));
  }

}
