/*
 * A JSF component that collects CAPTCHA display settings through its setters, then renders the
 * CAPTCHA as HTML. When the response is encoded, it loads a servlet Captcha for this component's
 * id from the current request, marks the framework as JSF, copies only the settings that were set
 * onto it, and writes its HTML to the response. Every setting is a boxed field that stays null
 * until its setter runs, so null means "keep what the loaded Captcha already has". Validation
 * loads through the same path and the same id. The shared captcha field is reassigned on every
 * render and every validate call.
 */
package com.pelretia.botdetect.web.jsf;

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

import javax.faces.component.UIComponentBase;
import javax.faces.context.FacesContext;
import javax.faces.context.ResponseWriter;
import javax.faces.render.ResponseStateManager;
import javax.servlet.http.HttpServletRequest;

/**
 * A BotDetect CAPTCHA component for JSF.
 */
public class JsfCaptcha extends UIComponentBase
{
    /**
     * private Captcha component instance
     */
    Captcha captcha;

    /*
     * Properties
     */

    private String userInputID;

    /**
     * All settings use wrapper types rather than primitives so that an attribute never set on the
     * tag can be told apart from one set to 0 or false.
     */
    private Integer codeLength;

    private CodeStyle codeStyle;

    private Integer codeTimeout;

    private String disallowedCodeSubstrings;

    private List<ImageStyle> imageStyle;

    private ImageFormat imageFormat;

    private ImageColorMode imageColorMode;

    private Integer imageWidth;

    private Integer imageHeight;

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
     * @param value for code length
     */
    public void setCodeLength(int value)
    {
        // The int is boxed into the field with no range check. Any value, even zero or negative,
        // is passed through unchanged by setCaptchaProperties.
        this.codeLength = value;
    }

    /**
     * @param userInputID for user input ID
     */
    public void setUserInputID(String userInputID)
    {
        this.userInputID = userInputID;
    }

    /**
     * @param value for CodeStyle
     */
    public void setCodeStyle(String value)
    {
        // The string is parsed into the enum as soon as the attribute is set, so
        // setCaptchaProperties hands over an already-parsed value.
        this.codeStyle = CodeStyle.parseString(value);
    }

    /**
     * @param value for code timeout
     */
    public void setCodeTimeout(int value)
    {
        this.codeTimeout = value;
    }

    /**
     * @param disallowedCodeSubstrings for disallowedCodeSubstrings
     */
    public void setDisallowedCodeSubstrings(String disallowedCodeSubstrings)
    {
        this.disallowedCodeSubstrings = disallowedCodeSubstrings;
    }

    /**
     * @param value for image style
     */
    public void setImageStyle(String value)
    {
        // The whole attribute string goes to parseCommaDelimitedString. The resulting list
        // replaces any list stored by an earlier call rather than being merged with it.
        this.imageStyle = ImageStyle.parseCommaDelimitedString(value);
    }

    /**
     * @param value for image format
     */
    public void setImageFormat(String value)
    {
        this.imageFormat = ImageFormat.parseString(value);
    }

    /**
     * @param value for image color mode
     */
    public void setImageColorMode(String value)
    {
        this.imageColorMode = ImageColorMode.parseString(value);
    }

    /**
     * @param value for image width
     */
    public void setImageWidth(int value)
    {
        // Width is stored on its own here. It is combined with the height, or with the Captcha's
        // current height, only at render time.
        this.imageWidth = value;
    }

    /**
     * @param value for image height
     */
    public void setImageHeight(int value)
    {
        this.imageHeight = value;
    }

    /**
     * @param customLightColor for image light color
     */
    public void setCustomLightColor(final String customLightColor)
    {
        // The color is kept as raw text. It is decoded with Color.decode only in
        // setCaptchaProperties, so a malformed value fails during rendering, not when it is set
        // here.
        this.customLightColor = customLightColor;
    }

    /**
     * @param customDarkColor for image dark color
     */
    public void setCustomDarkColor(final String customDarkColor)
    {
        this.customDarkColor = customDarkColor;
    }

    /**
     * @param enabled for sound enabled
     */
    public void setSoundEnabled(boolean enabled)
    {
        // Autoboxed into Boolean, so false counts as set and is applied at render time just like
        // true.
        this.soundEnabled = enabled;
    }

    /**
     * @param value for sound style
     */
    public void setSoundStyle(String value)
    {
        this.soundStyle = SoundStyle.parseCommaDelimitedString(value);
    }

    /**
     * @param value for sound format
     */
    public void setSoundFormat(String value)
    {
        this.soundFormat = SoundFormat.parseString(value);
    }

    /**
     * @param value for sound regeneration mode
     */
    public void setSoundRegenerationMode(String value)
    {
        // Parsed to the enum when set, in the same way as the other enum-backed attributes.
        this.soundRegenerationMode = SoundRegenerationMode.parseString(value);
    }

    /**
     * @param value for sound start delay
     */
    public void setSoundStartDelay(int value)
    {
        this.soundStartDelay = value;
    }

    /**
     * @param locale for locale
     */
    public void setLocale(String locale)
    {
        this.locale = locale;
    }

    /**
     * @param enabled for help link enabled
     */
    public void setHelpLinkEnabled(boolean enabled)
    {
        this.helpLinkEnabled = enabled;
    }

    /**
     * @param value for help link mode
     */
    public void setHelpLinkMode(String value)
    {
        this.helpLinkMode = HelpLinkMode.parseString(value);
    }

    /**
     * @param value for tab index
     */
    public void setTabIndex(int value)
    {
        this.tabIndex = value;
    }

    /**
     * @param imageTooltip for image tooltip
     */
    public void setImageTooltip(String imageTooltip)
    {
        this.imageTooltip = imageTooltip;
    }

    /**
     * @param soundTooltip for sound tooltip
     */
    public void setSoundTooltip(String soundTooltip)
    {
        this.soundTooltip = soundTooltip;
    }

    /**
     * @param reloadTooltip for reload tooltip
     */
    public void setReloadTooltip(String reloadTooltip)
    {
        this.reloadTooltip = reloadTooltip;
    }

    /**
     * @param helpLinkText for help link text
     */
    public void setHelpLinkText(String helpLinkText)
    {
        this.helpLinkText = helpLinkText;
    }

    /**
     * @param helpLinkUrl for help link url
     */
    public void setHelpLinkUrl(String helpLinkUrl)
    {
        this.helpLinkUrl = helpLinkUrl;
    }

    /**
     * @param enabled for reload enabled
     */
    public void setReloadEnabled(boolean enabled)
    {
        this.reloadEnabled = enabled;
    }

    /**
     * @param enabled for rendering icons as small
     */
    public void setUseSmallIcons(boolean enabled)
    {
        this.useSmallIcons = enabled;
    }

    /**
     * @param enabled for rendering icons horizontally
     */
    public void setUseHorizontalIcons(boolean enabled)
    {
        this.useHorizontalIcons = enabled;
    }

    /**
     * @param soundIconUrl for sound icon url
     */
    public void setSoundIconUrl(String soundIconUrl)
    {
        this.soundIconUrl = soundIconUrl;
    }

    /**
     * @param reloadIconUrl for reload icon url
     */
    public void setReloadIconUrl(String reloadIconUrl)
    {
        this.reloadIconUrl = reloadIconUrl;
    }

    /**
     * @param value for icons div width
     */
    public void setIconsDivWidth(int value)
    {
        // Stored boxed and forwarded unchanged at render time. No check is made against the image
        // width.
        this.iconsDivWidth = value;
    }

    /**
     * @param additionalCssClasses for additional css classes
     */
    public void setAdditionalCssClasses(String additionalCssClasses)
    {
        this.additionalCssClasses = additionalCssClasses;
    }

    /**
     * @param additionalInlineCss for additional inline css
     */
    public void setAdditionalInlineCss(String additionalInlineCss)
    {
        this.additionalInlineCss = additionalInlineCss;
    }

    /**
     * @param enabled for CSS include enabled
     */
    public void setAddCssInclude(boolean enabled)
    {
        this.addCssInclude = enabled;
    }

    /**
     * @param enabled for script include enabled
     */
    public void setAddScriptInclude(boolean enabled)
    {
        this.addScriptInclude = enabled;
    }

    /**
     * @param enabled for auto-focus input enabled
     */
    public void setAutoFocusInput(boolean enabled)
    {
        this.autoFocusInput = enabled;
    }

    /**
     * @param enabled for auto-clear input enabled
     */
    public void setAutoClearInput(boolean enabled)
    {
        this.autoClearInput = enabled;
    }

    /**
     * @param enabled for auto-uppercase input enabled
     */
    public void setAutoUppercaseInput(boolean enabled)
    {
        this.autoUppercaseInput = enabled;
    }

    /**
     * @param enabled for auto-reload expired CAPTCHAs enabled
     */
    public void setAutoReloadExpiredCaptchas(boolean enabled)
    {
        this.autoReloadExpiredCaptchas = enabled;
    }

    /**
     * @param value for expired CAPTCHA auto-reload interval
     */
    public void setAutoReloadTimeout(int value)
    {
        // Kept independently of autoReloadExpiredCaptchas. Each one is applied only if its own
        // setter was called.
        this.autoReloadTimeout = value;
    }

    /**
     * @param enabled for remote script enabled
     */
    public void setRemoteScriptEnabled(boolean enabled)
    {
        this.remoteScriptEnabled = enabled;
    }

    /**
     * @param enabled for JavaScript required
     */
    public void setJavaScriptRequired(boolean enabled)
    {
        this.javaScriptRequired = enabled;
    }

    /*
     * Rendering
     */

    @Override
    public void encodeBegin(FacesContext context)
    {

    }

    /**
     * Submitted values are not read during decode. The entered code is checked only when a caller
     * invokes validate(String).
     */
    @Override
    public void decode(FacesContext context)
    {

    }

    /**
     * The order matters: the instance is loaded, the framework type and properties are applied,
     * and only then is HTML produced. The markup therefore reflects every non-null setting.
     */
    @Override
    public void encodeEnd(FacesContext context) throws IOException
    {
        // A fresh instance is loaded for each render from the request and the component id. It is
        // stored in the field because setCaptchaProperties reads the field rather than taking a
        // parameter.
        captcha = getCaptchaInstance(context);
        captcha.setFrameworkType( FrameworkType.JSF );

        // Must run after the field is assigned above. Otherwise the property calls would act on a
        // null or older instance.
        setCaptchaProperties();

        ResponseWriter responseWriter = context.getResponseWriter();
        // The Captcha's HTML is written verbatim with write, not writeText, so its markup is not
        // escaped.
        responseWriter.write(captcha.getHtml());
    }

    @Override
    public String getRendererType()
    {
        // The renderer type is the same string as the component family.
        return "com.pelretia.botdetect.web.jsf.jsfCaptcha";
    }

    @Override
    public String getFamily()
    {
        return "com.pelretia.botdetect.web.jsf.jsfCaptcha";
    }

    /**
     * Validates the user code string for a CAPTCHA component instance.
     * Returns false if called before form post.
     *
     * @param sCode submitted CAPTCHA code
     * @return true if CAPTCHA code is valid
     */
    public boolean validate(String sCode)
    {
        // The context comes from the component itself, so this method needs a current FacesContext
        // and cannot be called outside a JSF request.
        FacesContext context = getFacesContext();
        ResponseStateManager manager = context.getRenderKit().getResponseStateManager();

        // On the initial GET, isPostback is false, so this returns false without loading any
        // Captcha. A code can therefore pass only after the form has been submitted.
        if(!manager.isPostback(context))
        {
            return false;
        }

        // The Captcha is loaded by the same id used for rendering. Unlike encodeEnd, this path
        // does not call setCaptchaProperties before validating.
        captcha = getCaptchaInstance(context);
        return captcha.validate(sCode);
    }

    /**
     * Loads and returns a CAPTCHA instance matching the JSF captcha ID
     */
    private Captcha getCaptchaInstance(FacesContext context)
    {
        // The cast assumes a servlet container: the external context's request must be an
        // HttpServletRequest. The component id is the key the Captcha is loaded under.
        return Captcha.load((HttpServletRequest)context.getExternalContext().getRequest(), getId());
    }

    /**
     * Applies component properties to the CAPTCHA instance
     */
    private void setCaptchaProperties()
    {
        // Each block copies its setting only when it is non-null, so an unset attribute leaves the
        // loaded Captcha's own value in place.
        if (userInputID != null)
        {
            captcha.setUserInputID(userInputID);
        }

        if (codeLength != null)
        {
            captcha.setCodeLength(codeLength);
        }

        if (codeStyle != null)
        {
            captcha.setCodeStyle(codeStyle);
        }

        if (codeTimeout != null)
        {
            captcha.setCodeTimeout(codeTimeout);
        }

        if (disallowedCodeSubstrings != null)
        {
            // The comma-separated text is passed through as-is. Splitting it is left to the
            // Captcha's CSV setter.
            captcha.setDisallowedCodeSubstringsCsv(disallowedCodeSubstrings);
        }

        if (imageStyle != null)
        {
            captcha.setImageStyle(imageStyle);
        }

        if (imageFormat != null)
        {
            captcha.setImageFormat(imageFormat);
        }

        if (imageColorMode != null)
        {
            captcha.setImageColorMode(imageColorMode);
        }

        // Entered if either dimension was set. The missing one is filled in from the Captcha's
        // current size. For example, with imageWidth 250, imageHeight null and a current size of
        // 200x50, the new size becomes 250x50.
        if (imageWidth != null || imageHeight != null)
        {
            ImageSize imageSize = captcha.getImageSize();

            // The filled-in values are written back into the component's own fields. After the
            // first render both are non-null, so later renders reuse the stored 250x50 instead of
            // reading the loaded Captcha's size again.
            this.imageWidth = (imageWidth != null) ? imageWidth : imageSize.getWidth();
            this.imageHeight = (imageHeight != null) ? imageHeight : imageSize.getHeight();

            imageSize = new ImageSize(this.imageWidth, this.imageHeight);
            captcha.setImageSize(imageSize);
        }

        if (customLightColor != null)
        {
            // Color.decode accepts decimal, 0x or # hex, and leading-zero octal forms; "#FF8800"
            // is one example. On malformed text it throws NumberFormatException, which propagates
            // out of encodeEnd.
            captcha.setCustomLightColor(Color.decode(customLightColor));
        }

        if (customDarkColor != null)
        {
            captcha.setCustomDarkColor(Color.decode(customDarkColor));
        }

        // Unboxed here. The null check above guarantees the unboxing cannot throw.
        if (soundEnabled != null)
        {
            captcha.setSoundEnabled(soundEnabled);
        }

        if (soundStyle != null)
        {
            captcha.setSoundStyle(soundStyle);
        }

        if (soundFormat != null)
        {
            captcha.setSoundFormat(soundFormat);
        }

        if (soundRegenerationMode != null)
        {
            captcha.setSoundRegenerationMode(soundRegenerationMode);
        }

        if (soundStartDelay != null)
        {
            captcha.setSoundStartDelay(soundStartDelay);
        }

        if (locale != null)
        {
            captcha.setLocale(locale);
        }

        if (helpLinkEnabled != null)
        {
            captcha.setHelpLinkEnabled(helpLinkEnabled);
        }

        if (helpLinkMode != null)
        {
            captcha.setHelpLinkMode(helpLinkMode);
        }

        if (tabIndex != null)
        {
            // The tab index is forwarded as-is, with no check against other fields on the page.
            captcha.setTabIndex(tabIndex);
        }

        if (imageTooltip != null)
        {
            captcha.setImageTooltip(imageTooltip);
        }

        if (soundTooltip != null)
        {
            captcha.setSoundTooltip(soundTooltip);
        }

        if (reloadTooltip != null)
        {
            captcha.setReloadTooltip(reloadTooltip);
        }

        if (helpLinkText != null)
        {
            captcha.setHelpLinkText(helpLinkText);
        }

        if (helpLinkUrl != null)
        {
            captcha.setHelpLinkUrl(helpLinkUrl);
        }

        // Passed through like the other Boolean flags, which are only applied once their setters
        // have run.
        if (reloadEnabled != null)
        {
            captcha.setReloadEnabled(reloadEnabled);
        }

        if (useSmallIcons != null)
        {
            captcha.setUseSmallIcons(useSmallIcons);
        }

        if (useHorizontalIcons != null)
        {
            captcha.setUseHorizontalIcons(useHorizontalIcons);
        }

        if (soundIconUrl != null)
        {
            captcha.setSoundIconUrl(soundIconUrl);
        }

        if (reloadIconUrl != null)
        {
            captcha.setReloadIconUrl(reloadIconUrl);
        }

        // Integer unboxed only after the null check, so a missing attribute never reaches the
        // Captcha.
        if (iconsDivWidth != null)
        {
            captcha.setIconsDivWidth(iconsDivWidth);
        }

        if (additionalCssClasses != null)
        {
            captcha.setAdditionalCssClasses(additionalCssClasses);
        }

        if (additionalInlineCss != null)
        {
            captcha.setAdditionalInlineCss(additionalInlineCss);
        }

        // The Boolean is handed over unboxed. When it is left null, the Captcha keeps its own
        // include setting.
        if (addCssInclude != null)
        {
            captcha.setAddCssInclude(addCssInclude);
        }

        if (addScriptInclude != null)
        {
            captcha.setAddScriptInclude(addScriptInclude);
        }

        if (autoFocusInput != null)
        {
            captcha.setAutoFocusInput(autoFocusInput);
        }

        if (autoClearInput != null)
        {
            captcha.setAutoClearInput(autoClearInput);
        }

        if (autoUppercaseInput != null)
        {
            captcha.setAutoUppercaseInput(autoUppercaseInput);
        }

        if (autoReloadExpiredCaptchas != null)
        {
            captcha.setAutoReloadExpiredCaptchas(autoReloadExpiredCaptchas);
        }

        // This is applied whether or not autoReloadExpiredCaptchas was set. The two fields are
        // independent checks.
        if (autoReloadTimeout != null)
        {
            captcha.setAutoReloadTimeout(autoReloadTimeout);
        }

        if (remoteScriptEnabled != null)
        {
            captcha.setRemoteScriptEnabled(remoteScriptEnabled);
        }

        // This is the last property applied. No property depends on another's order except the
        // width and height merge above.
        if (javaScriptRequired != null)
        {
            captcha.setJavaScriptRequired(javaScriptRequired);
        }
    }

}
