package com.pelretia.botdetect.web.jsp;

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
import com.pelretia.botdetect.web.servlet.Captcha;

import java.awt.Color;
import java.io.IOException;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

/**
 * JSP Tag to mark a place for the Captcha widget.
 */
public class CaptchaTag extends TagSupport {

    /**
     * The serialization id is fixed so the tag handler's serialized form stays stable.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Every attribute is held as a wrapper type or reference so that null means the tag never set
     * it. setAttributes then leaves the loaded Captcha's own value in place for that attribute.
     */
    private String userInputID;
    private Integer codeLength;
    private CodeStyle codeStyle;
    private Integer codeTimeout;
    private String disallowedCodeSubstrings;
    /**
     * Holds the list already parsed from the tag text, not the raw comma-separated string.
     */
    private List<ImageStyle> imageStyle;
    private ImageFormat imageFormat;
    private ImageColorMode imageColorMode;
    private Integer imageWidth;
    private Integer imageHeight;
    /**
     * Kept as text and decoded only in setAttributes. A malformed color therefore fails during
     * doEndTag, not when the attribute is set.
     */
    private String customLightColor;
    private String customDarkColor;
    private Boolean soundEnabled;
    private List<SoundStyle> soundStyle;
    private SoundFormat soundFormat;
    private SoundRegenerationMode soundRegenerationMode;
    private Integer soundStartDelay;
    private String locale;
    private Boolean helpLinkEnabled;
    private HelpLinkMode helpLinkMode;
    private Integer tabIndex;
    private String imageTooltip;
    private String soundTooltip;
    private String reloadTooltip;
    private String helpLinkText;
    private String helpLinkUrl;
    private Boolean reloadEnabled;
    private Boolean useSmallIcons;
    private Boolean useHorizontalIcons;
    private String soundIconUrl;
    private String reloadIconUrl;
    private Integer iconsDivWidth;
    private String additionalCssClasses;
    private String additionalInlineCss;
    private Boolean addCssInclude;
    private Boolean addScriptInclude;
    private Boolean autoFocusInput;
    private Boolean autoClearInput;
    private Boolean autoUppercaseInput;
    private Boolean autoReloadExpiredCaptchas;
    private Integer autoReloadTimeout;
    private Boolean remoteScriptEnabled;
    private Boolean javaScriptRequired;

    /**
     * Runs at the end tag. It loads the Captcha for this request and tag id, applies only the
     * attributes the page set, and writes the resulting HTML into the page output.
     */
    @Override
    public int doEndTag() throws JspException {
        // The tag's id is passed on as given. No default id is supplied here, unlike
        // SimpleCaptchaTag.
        Captcha captcha = Captcha.load(pageContext.getRequest(), id);
        // The framework type is set before the attributes are applied and before getHtml is
        // called, so it is in effect when the HTML is produced.
        captcha.setFrameworkType(FrameworkType.JSP);

        setAttributes(captcha);

        // A failed write is only logged at SEVERE. No JspException is raised, so the rest of the
        // page still renders.
        try {
            pageContext.getOut().write(captcha.getHtml());
        } catch (IOException ex) {
            Logger.getLogger(CaptchaTag.class.getName()).log(Level.SEVERE, null, ex);
        }

        return 0;
    }

    /**
     * Length of displayed Captcha code.
     *
     * @param codeLength length of displayed Captcha code.
     */
    public void setCodeLength(int codeLength) {
        // The primitive int is autoboxed into the Integer field, so any value the page gives,
        // including 0, counts as set and is forwarded.
        this.codeLength = codeLength;
    }

    /**
     * ID of corresponding user input field that will contain the Captcha code
     * provided by the user for later validation.
     *
     * @param userInputID ID of the corresponding user input field
     */
    public void setUserInputID(String userInputID) {
        this.userInputID = userInputID;
    }

    /**
     * Used CodeStyle.
     *
     * @param codeStyle {@link com.pelretia.botdetect.CodeStyle} as a
     * <b>string</b> value
     */
    public void setCodeStyle(String codeStyle) {
        // The string is converted here, when the attribute is set, so only the parsed enum value
        // is kept for rendering.
        this.codeStyle = CodeStyle.parseString(codeStyle);
    }

    /**
     * Maximum time which a Captcha code is valid.
     *
     * @param codeTimeout code timeout
     */
    public void setCodeTimeout(int codeTimeout) {
        // Stored as given; this tag applies no range check to the timeout.
        this.codeTimeout = codeTimeout;
    }

    /**
     * Substrings which should not appear in the generated Captcha code.
     * Substrings are to be comma delimited ("AB,CD")
     *
     * @param disallowedCodeSubstrings substrings to exclude from the Captcha
     * Code
     */
    public void setDisallowedCodeSubstrings(String disallowedCodeSubstrings) {
        // Kept as raw text and handed unsplit to setDisallowedCodeSubstringsCsv.
        this.disallowedCodeSubstrings = disallowedCodeSubstrings;
    }

    /**
     * Used ImageStyles, can be a comma separated list to indicate more than one
     * ImageStyle.
     *
     * @param imageStyle {@link com.pelretia.botdetect.ImageStyle} as a
     * <b>string</b> value, or a comma separated list containing more values
     */
    public void setImageStyle(String imageStyle) {
        // Parsed into a list here, at attribute-set time. The whole list is passed to the Captcha
        // in setAttributes.
        this.imageStyle = ImageStyle.parseCommaDelimitedString(imageStyle);
    }

    /**
     * Captcha image file format.
     *
     * @param imageFormat {@link com.pelretia.botdetect.ImageFormat} as a
     * <b>string</b> value
     */
    public void setImageFormat(String imageFormat) {
        this.imageFormat = ImageFormat.parseString(imageFormat);
    }

    /**
     * Captcha image color mode.
     *
     * @param imageColorMode {@link com.pelretia.botdetect.ImageColorMode} as a
     * <b>string</b> value
     */
    public void setImageColorMode(String imageColorMode) {
        this.imageColorMode = ImageColorMode.parseString(imageColorMode);
    }

    /**
     * Width of the Captcha image in pixels.
     *
     * @param imageWidth width of Captcha image
     */
    public void setImageWidth(int imageWidth) {
        // Only this dimension is recorded. If the height is not given, it is filled from the
        // Captcha's current size in setAttributes.
        this.imageWidth = imageWidth;
    }

    /**
     * Height of the Captcha image in pixels.
     *
     * @param imageHeight height of Captcha image
     */
    public void setImageHeight(int imageHeight) {
        this.imageHeight = imageHeight;
    }

    /**
     * Lighter custom color for the Captcha image.
     *
     * @param customLightColor color string as accepted by
     * {@link java.awt.Color#decode(String)}, e.g. &quot;#RRGGBB&quot;.
     */
    public void setCustomLightColor(String customLightColor) {
        // Stored unchecked. Color.decode runs in setAttributes, and text it cannot read throws
        // NumberFormatException there.
        this.customLightColor = customLightColor;
    }

    /**
     * Darker custom color for the Captcha image.
     *
     * @param customDarkColor color string as accepted by
     * {@link java.awt.Color#decode(String)}, e.g. &quot;#RRGGBB&quot;.
     */
    public void setCustomDarkColor(String customDarkColor) {
        this.customDarkColor = customDarkColor;
    }

    /**
     * Determines whether the sound version of Captcha is enabled.
     *
     * @param soundEnabled determines whether the sound version of Captcha is
     * enabled.
     */
    public void setSoundEnabled(boolean soundEnabled) {
        // Autoboxed into a Boolean, so an explicit false stays distinct from an attribute that was
        // never given. Only the first kind is forwarded.
        this.soundEnabled = soundEnabled;
    }

    /**
     * SoundStyles ID, can be a comma separated list to indicate more than one
     * SoundStyle.
     *
     * @param soundStyle SoundStyle ID as a <b>string</b> value or a comma
     * separated list containing more values.
     */
    public void setSoundStyle(String soundStyle) {
        this.soundStyle = SoundStyle.parseCommaDelimitedString(soundStyle);
    }

    /**
     * Captcha sound file format.
     *
     * @param soundFormat {@link com.pelretia.botdetect.SoundFormat} as a
     * <b>string</b> value
     */
    public void setSoundFormat(String soundFormat) {
        this.soundFormat = SoundFormat.parseString(soundFormat);
    }

    /**
     * Regeneration mode of the sound code.
     *
     * @param soundRegenerationMode {@link com.pelretia.botdetect.SoundRegenerationMode}
     * as a <b>string</b> value
     */
    public void setSoundRegenerationMode(String soundRegenerationMode) {
        this.soundRegenerationMode = SoundRegenerationMode.parseString(soundRegenerationMode);
    }

    /**
     * Delay of sound pronunciation.
     *
     * @param soundStartDelay delay of sound pronunciation.
     */
    public void setSoundStartDelay(int soundStartDelay) {
        this.soundStartDelay = soundStartDelay;
    }

    /**
     * Locale of the Captcha.
     *
     * @param locale The Captcha localization identifier e.g. &quot;en-US&quot;
     */
    public void setLocale(String locale) {
        this.locale = locale;
    }

    /**
     * Determines if help link is displayed to help users to solve the Captcha.
     *
     * @param helpLinkEnabled determines if help link is displayed
     */
    public void setHelpLinkEnabled(boolean helpLinkEnabled) {
        this.helpLinkEnabled = helpLinkEnabled;
    }

    /**
     * Help link mode.
     *
     * @param helpLinkMode {@link com.pelretia.botdetect.HelpLinkMode} as a
     * <b>string</b> value
     */
    public void setHelpLinkMode(String helpLinkMode) {
        this.helpLinkMode = HelpLinkMode.parseString(helpLinkMode);
    }

    /**
     * The tab index value indicates the order in which an HTML controller will
     * be focused when the user navigates through the page using the Tab key.
     *
     * @param tabIndex tab index of the first Captcha HTML controller
     */
    public void setTabIndex(int tabIndex) {
        this.tabIndex = tabIndex;
    }

    /**
     * Text that is displayed as a tooltip in browser when hovering Captcha
     * image.
     *
     * @param imageTooltip tooltip text
     */
    public void setImageTooltip(String imageTooltip) {
        this.imageTooltip = imageTooltip;
    }

    /**
     * Text that is displayed as a tooltip in browser when hovering the audio
     * Captcha link
     *
     * @param soundTooltip tooltip text
     */
    public void setSoundTooltip(String soundTooltip) {
        this.soundTooltip = soundTooltip;
    }

    /**
     * Text that is displayed as a tooltip in browser when hovering the reload
     * Captcha link
     *
     * @param reloadTooltip tooltip text
     */
    public void setReloadTooltip(String reloadTooltip) {
        this.reloadTooltip = reloadTooltip;
    }

    /**
     * A text that is displayed as a help link to help users to solve the
     * Captcha.
     *
     * @param helpLinkText text on help link.
     */
    public void setHelpLinkText(String helpLinkText) {
        this.helpLinkText = helpLinkText;
    }

    /**
     * Url of the help page, where users can find instructions on how to solve
     * Captcha problems.
     *
     * @param helpLinkUrl url of the help page
     */
    public void setHelpLinkUrl(String helpLinkUrl) {
        this.helpLinkUrl = helpLinkUrl;
    }

    /**
     * Determines whether the reload link is displayed.
     *
     * @param reloadEnabled determines whether the reload link is displayed.
     */
    public void setReloadEnabled(boolean reloadEnabled) {
        this.reloadEnabled = reloadEnabled;
    }

    /**
     * Determines whether the small icons will be used in the layout.
     *
     * @param useSmallIcons determines whether the small icons will be used in
     * the layout.
     */
    public void setUseSmallIcons(boolean useSmallIcons) {
        this.useSmallIcons = useSmallIcons;
    }

    /**
     * Determines whether the sound and the reload icon and links will be
     * displayed horisontally next to each other under the Captcha image.
     *
     * @param useHorizontalIcons determines whether the sound and reload icon
     * and links will be displayed horizontally next each other.
     */
    public void setUseHorizontalIcons(boolean useHorizontalIcons) {
        this.useHorizontalIcons = useHorizontalIcons;
    }

    /**
     * Sound icon URL.
     *
     * @param soundIconUrl sound icon URL.
     */
    public void setSoundIconUrl(String soundIconUrl) {
        this.soundIconUrl = soundIconUrl;
    }

    /**
     * Reload icon URL.
     *
     * @param reloadIconUrl reload icon URL.
     */
    public void setReloadIconUrl(String reloadIconUrl) {
        this.reloadIconUrl = reloadIconUrl;
    }

    /**
     * Width of icons div when horizontal icons are used
     *
     * @param iconsDivWidth width of icons div
     */
    public void setIconsDivWidth(int iconsDivWidth) {
        this.iconsDivWidth = iconsDivWidth;
    }

    /**
     * Additional CSS classes for the Captcha HTML components.
     *
     * @param additionalCssClasses additional CSS class.
     */
    public void setAdditionalCssClasses(String additionalCssClasses) {
        this.additionalCssClasses = additionalCssClasses;
    }

    /**
     * Additional CSS style for the Captcha HTML components.
     *
     * @param additionalInlineCss additional components style.
     */
    public void setAdditionalInlineCss(String additionalInlineCss) {
        this.additionalInlineCss = additionalInlineCss;
    }

    /**
     * Determines whether the Captcha CSS file will be included.
     *
     * @param addCssInclude determines whether the Captcha CSS file will be
     * included.
     */
    public void setAddCssInclude(boolean addCssInclude) {
        this.addCssInclude = addCssInclude;
    }

    /**
     * Determines whether the Captcha JavaScript file will be included.
     *
     * @param addScriptInclude determines whether the Captcha JavaScript file
     * will be included.
     */
    public void setAddScriptInclude(boolean addScriptInclude) {
        this.addScriptInclude = addScriptInclude;
    }

    /**
     * Determines whether the Captcha input field will be focused at page load
     * time.
     *
     * @param autoFocusInput determines whether the Captcha input field will be
     * focused at page load time.
     */
    public void setAutoFocusInput(boolean autoFocusInput) {
        this.autoFocusInput = autoFocusInput;
    }

    /**
     * Determines whether the input will be cleared after an unsuccessful try.
     *
     * @param autoClearInput determines whether the input will be cleared after
     * an unsuccessful try.
     */
    public void setAutoClearInput(boolean autoClearInput) {
        this.autoClearInput = autoClearInput;
    }

    /**
     * Determines whether the Captcha input should accept only uppercase
     * characters.
     *
     * @param autoUppercaseInput determines whether the Captcha input should
     * accept only uppercase characters.
     */
    public void setAutoUppercaseInput(boolean autoUppercaseInput) {
        this.autoUppercaseInput = autoUppercaseInput;
    }

    /**
     * Determines whether the Captchas will reload automatically if expired.
     *
     * @param autoReloadExpiredCaptchas determines whether the Captchas will
     * reload automatically if expired.
     */
    public void setAutoReloadExpiredCaptchas(boolean autoReloadExpiredCaptchas) {
        this.autoReloadExpiredCaptchas = autoReloadExpiredCaptchas;
    }

    /**
     * Time before the Captcha is expired.
     *
     * @param autoReloadTimeout time after which the Captcha will be expired.
     */
    public void setAutoReloadTimeout(int autoReloadTimeout) {
        this.autoReloadTimeout = autoReloadTimeout;
    }

    /**
     * Determines whether the Captcha JavaScript remote request library will be
     * used.
     *
     * @param remoteScriptEnabled determines whether the Captcha
     * JavaScript request library will be used.
     */
    public void setRemoteScriptEnabled(boolean remoteScriptEnabled) {
        this.remoteScriptEnabled = remoteScriptEnabled;
    }

    /**
     * Determines whether JavaScript is required for the Captcha.
     *
     * @param javaScriptRequired determines whether JavaScript is required.
     */
    public void setJavaScriptRequired(boolean javaScriptRequired) {
        this.javaScriptRequired = javaScriptRequired;
    }

    /**
     * Sets all set JSP tag attributes to the server code Captcha.
     *
     * @param captcha server side Captcha class
     */
    private void setAttributes(Captcha captcha) {
        // Each field is copied only when non-null. Any attribute the page left out keeps whatever
        // the loaded Captcha already has.
        if (this.userInputID != null) {
            captcha.setUserInputID(this.userInputID);
        }
        if (this.codeLength != null) {
            captcha.setCodeLength(this.codeLength);
        }
        if (this.codeStyle != null) {
            captcha.setCodeStyle(this.codeStyle);
        }
        if (this.codeTimeout != null) {
            captcha.setCodeTimeout(this.codeTimeout);
        }
        if (this.disallowedCodeSubstrings != null) {
            captcha.setDisallowedCodeSubstringsCsv(this.disallowedCodeSubstrings);
        }
        if (this.imageStyle != null) {
            captcha.setImageStyle(this.imageStyle);
        }
        if (this.imageFormat != null) {
            captcha.setImageFormat(this.imageFormat);
        }
        if (this.imageColorMode != null) {
            captcha.setImageColorMode(this.imageColorMode);
        }
        // Width and height go into one ImageSize, so a missing dimension is taken from the
        // Captcha's current size. For example, width 250 alone with a current 200x50 gives 250x50.
        if (this.imageWidth != null || this.imageHeight != null) {
            ImageSize imageSize = captcha.getImageSize();
            // The merged values stay local, so a reused tag keeps only the attributes the page set.
            int width = imageWidth != null ? imageWidth : imageSize.getWidth();
            int height = imageHeight != null ? imageHeight : imageSize.getHeight();
            // A new ImageSize is built rather than changing the one returned by getImageSize.
            captcha.setImageSize(new ImageSize(width, height));
        }
        if (this.customLightColor != null) {
            // Color.decode accepts forms such as "#RRGGBB" or "0xRRGGBB". Any other text throws
            // NumberFormatException, which is not caught here and leaves doEndTag.
            captcha.setCustomLightColor(Color.decode(customLightColor));
        }
        if (this.customDarkColor != null) {
            captcha.setCustomDarkColor(Color.decode(customDarkColor));
        }
        // From here on, Boolean attributes are forwarded only when the page set them. An explicit
        // false is applied, while an absent attribute leaves the Captcha default.
        if (this.soundEnabled != null) {
            captcha.setSoundEnabled(this.soundEnabled);
        }
        if (this.soundStyle != null) {
            captcha.setSoundStyle(this.soundStyle);
        }
        if (this.soundFormat != null) {
            captcha.setSoundFormat(this.soundFormat);
        }
        if (this.soundRegenerationMode != null) {
            captcha.setSoundRegenerationMode(this.soundRegenerationMode);
        }
        if (this.soundStartDelay != null) {
            captcha.setSoundStartDelay(this.soundStartDelay);
        }
        if (this.locale != null) {
            captcha.setLocale(this.locale);
        }
        if (this.helpLinkEnabled != null) {
            captcha.setHelpLinkEnabled(this.helpLinkEnabled);
        }
        if (this.helpLinkMode != null) {
            captcha.setHelpLinkMode(this.helpLinkMode);
        }
        if (this.tabIndex != null) {
            captcha.setTabIndex(this.tabIndex);
        }
        if (this.imageTooltip != null) {
            captcha.setImageTooltip(this.imageTooltip);
        }
        if (this.soundTooltip != null) {
            captcha.setSoundTooltip(this.soundTooltip);
        }
        if (this.reloadTooltip != null) {
            captcha.setReloadTooltip(this.reloadTooltip);
        }
        if (this.helpLinkText != null) {
            captcha.setHelpLinkText(this.helpLinkText);
        }
        if (this.helpLinkUrl != null) {
            captcha.setHelpLinkUrl(this.helpLinkUrl);
        }
        if (this.reloadEnabled != null) {
            captcha.setReloadEnabled(this.reloadEnabled);
        }
        if (this.useSmallIcons != null) {
            captcha.setUseSmallIcons(this.useSmallIcons);
        }
        if (this.useHorizontalIcons != null) {
            captcha.setUseHorizontalIcons(this.useHorizontalIcons);
        }
        if (this.soundIconUrl != null) {
            captcha.setSoundIconUrl(this.soundIconUrl);
        }
        if (this.reloadIconUrl != null) {
            captcha.setReloadIconUrl(this.reloadIconUrl);
        }
        if (this.iconsDivWidth != null) {
            captcha.setIconsDivWidth(this.iconsDivWidth);
        }
        if (this.additionalCssClasses != null) {
            captcha.setAdditionalCssClasses(this.additionalCssClasses);
        }
        if (this.additionalInlineCss != null) {
            captcha.setAdditionalInlineCss(this.additionalInlineCss);
        }
        if (this.addCssInclude != null) {
            captcha.setAddCssInclude(this.addCssInclude);
        }
        if (this.addScriptInclude != null) {
            captcha.setAddScriptInclude(this.addScriptInclude);
        }
        if (this.autoFocusInput != null) {
            captcha.setAutoFocusInput(this.autoFocusInput);
        }
        if (this.autoClearInput != null) {
            captcha.setAutoClearInput(this.autoClearInput);
        }
        if (this.autoUppercaseInput != null) {
            captcha.setAutoUppercaseInput(this.autoUppercaseInput);
        }
        if (this.autoReloadExpiredCaptchas != null) {
            captcha.setAutoReloadExpiredCaptchas(this.autoReloadExpiredCaptchas);
        }
        if (this.autoReloadTimeout != null) {
            captcha.setAutoReloadTimeout(this.autoReloadTimeout);
        }
        if (this.remoteScriptEnabled != null) {
            captcha.setRemoteScriptEnabled(this.remoteScriptEnabled);
        }
        if (this.javaScriptRequired != null) {
            captcha.setJavaScriptRequired(this.javaScriptRequired);
        }
    }
}
