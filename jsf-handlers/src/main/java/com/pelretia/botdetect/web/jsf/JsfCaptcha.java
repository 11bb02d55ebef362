/*
 * Renders a captcha as a JSF component and checks user answers against it. Tag attributes arrive
 * through the setters, which parse enum and list values and box numbers and flags into nullable
 * fields, where null means never set. On render, encodeEnd loads the captcha for the current
 * servlet request under this component's id, copies every set field onto it in
 * setCaptchaProperties, then writes the captcha's own HTML. On a postback, validate loads the
 * captcha by the same request and id key and asks it to check the input. Outside a postback it
 * answers false without loading anything.
 */
package com.pelretia.botdetect.web.jsf;

import com.pelretia.botdetect.CodeStyle;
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
import javax.servlet.http.HttpServletRequest;

public class JsfCaptcha extends UIComponentBase {

    /**
     * Holds the captcha last loaded by encodeEnd or validate. Each of those calls reloads it from
     * the current request before using it, so neither reads an instance left from an earlier call.
     */
    Captcha captcha;

    /**
     * Every setting below uses a wrapper type so that null can stand for an attribute the page
     * never set. setCaptchaProperties forwards only non-null values and otherwise leaves the
     * captcha's own setting in place.
     */
    private String userInputID;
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
    private Boolean addInitScriptInclude;
    private Boolean autoFocusInput;
    private Boolean autoClearInput;
    private Boolean autoUppercaseInput;
    private Boolean autoReloadExpiredCaptchas;
    private Integer autoReloadTimeout;
    private Boolean remoteScriptEnabled;
    private Boolean javaScriptRequired;

    /**
     * The int is boxed, so once this is called the field is non-null, even for 0, and the value is
     * always forwarded.
     */
    public void setCodeLength(int codeLength) {
        this.codeLength = codeLength;
    }

    public void setUserInputID(String userInputID) {
        this.userInputID = userInputID;
    }

    /**
     * The text is parsed into a CodeStyle when the attribute is set, so render time only forwards
     * the parsed value. The other parseString setters work the same way.
     */
    public void setCodeStyle(String style) {
        codeStyle = CodeStyle.parseString(style);
    }

    public void setCodeTimeout(int timeout) {
        codeTimeout = timeout;
    }

    public void setDisallowedCodeSubstrings(String disallowedCodeSubstrings) {
        this.disallowedCodeSubstrings = disallowedCodeSubstrings;
    }

    /**
     * A comma-delimited value becomes a list of image styles, so one attribute can name several
     * styles. setSoundStyle works the same way for sound.
     */
    public void setImageStyle(String style) {
        imageStyle = ImageStyle.parseCommaDelimitedString(style);
    }

    public void setImageFormat(String format) {
        imageFormat = ImageFormat.parseString(format);
    }

    public void setImageColorMode(String mode) {
        imageColorMode = ImageColorMode.parseString(mode);
    }

    public void setImageWidth(int width) {
        imageWidth = width;
    }

    public void setImageHeight(int height) {
        imageHeight = height;
    }

    /**
     * Kept as text and turned into a Color only at render time by Color.decode, so a malformed
     * value fails there rather than here.
     */
    public void setCustomLightColor(String customLightColor) {
        this.customLightColor = customLightColor;
    }

    public void setCustomDarkColor(String customDarkColor) {
        this.customDarkColor = customDarkColor;
    }

    public void setSoundEnabled(boolean enabled) {
        soundEnabled = enabled;
    }

    public void setSoundStyle(String style) {
        soundStyle = SoundStyle.parseCommaDelimitedString(style);
    }

    public void setSoundFormat(String format) {
        soundFormat = SoundFormat.parseString(format);
    }

    public void setSoundRegenerationMode(String mode) {
        soundRegenerationMode = SoundRegenerationMode.parseString(mode);
    }

    public void setSoundStartDelay(int delay) {
        soundStartDelay = delay;
    }

    public void setLocale(String locale) {
        this.locale = locale;
    }

    public void setHelpLinkEnabled(boolean enabled) {
        helpLinkEnabled = enabled;
    }

    public void setHelpLinkMode(String mode) {
        helpLinkMode = HelpLinkMode.parseString(mode);
    }

    public void setTabIndex(int index) {
        tabIndex = index;
    }

    public void setImageTooltip(String imageTooltip) {
        this.imageTooltip = imageTooltip;
    }

    public void setSoundTooltip(String soundTooltip) {
        this.soundTooltip = soundTooltip;
    }

    public void setReloadTooltip(String reloadTooltip) {
        this.reloadTooltip = reloadTooltip;
    }

    public void setHelpLinkText(String helpLinkText) {
        this.helpLinkText = helpLinkText;
    }

    public void setHelpLinkUrl(String helpLinkUrl) {
        this.helpLinkUrl = helpLinkUrl;
    }

    public void setReloadEnabled(boolean enabled) {
        reloadEnabled = enabled;
    }

    public void setUseSmallIcons(boolean enabled) {
        useSmallIcons = enabled;
    }

    public void setUseHorizontalIcons(boolean enabled) {
        useHorizontalIcons = enabled;
    }

    public void setSoundIconUrl(String soundIconUrl) {
        this.soundIconUrl = soundIconUrl;
    }

    public void setReloadIconUrl(String reloadIconUrl) {
        this.reloadIconUrl = reloadIconUrl;
    }

    public void setIconsDivWidth(int width) {
        iconsDivWidth = width;
    }

    public void setAdditionalCssClasses(String additionalCssClasses) {
        this.additionalCssClasses = additionalCssClasses;
    }

    public void setAdditionalInlineCss(String additionalInlineCss) {
        this.additionalInlineCss = additionalInlineCss;
    }

    public void setAddCssInclude(boolean enabled) {
        addCssInclude = enabled;
    }

    public void setAddScriptInclude(boolean enabled) {
        addScriptInclude = enabled;
    }

    public void setAddInitScriptInclude(boolean enabled) {
        addInitScriptInclude = enabled;
    }

    public void setAutoFocusInput(boolean enabled) {
        autoFocusInput = enabled;
    }

    public void setAutoClearInput(boolean enabled) {
        autoClearInput = enabled;
    }

    public void setAutoUppercaseInput(boolean enabled) {
        autoUppercaseInput = enabled;
    }

    public void setAutoReloadExpiredCaptchas(boolean enabled) {
        autoReloadExpiredCaptchas = enabled;
    }

    public void setAutoReloadTimeout(int timeout) {
        autoReloadTimeout = timeout;
    }

    public void setRemoteScriptEnabled(boolean enabled) {
        remoteScriptEnabled = enabled;
    }

    public void setJavaScriptRequired(boolean enabled) {
        javaScriptRequired = enabled;
    }

    /**
     * Loading comes first because the properties are applied to the loaded instance. They must be
     * applied before getHtml so that the markup reflects them. super.encodeEnd is not called, so
     * no renderer takes part and the HTML goes straight to the response writer.
     */
    @Override
    public void encodeEnd(FacesContext context) throws IOException {
        captcha = getCaptchaInstance(context);
        setCaptchaProperties();
        context.getResponseWriter().write(captcha.getHtml());
    }

    /**
     * Returns the same string the tag handler uses as its component type. Because encodeEnd writes
     * its own output, this value does not choose who renders this class's markup.
     */
    @Override
    public String getRendererType() { return "com.pelretia.botdetect.web.jsf.jsfCaptcha"; }

    @Override
    public String getFamily() { return "com.pelretia.botdetect.web.jsf.jsfCaptcha"; }

    /**
     * Returns false on a first, non-postback request without loading a captcha, because no answer
     * has been submitted yet. On a postback it reloads the captcha by the same request and id key
     * as encodeEnd and hands the check to it.
     */
    public boolean validate(String userInput) {
        FacesContext facesContext = getFacesContext();
        if (!facesContext.isPostback()) {
            return false;
        }
        captcha = getCaptchaInstance(facesContext);
        return captcha.validate(userInput);
    }

    /**
     * Keyed by the current request and getId(), so encodeEnd and validate reach the same captcha
     * only while the component id stays the same. The cast assumes a servlet environment; any
     * other request object makes it throw ClassCastException.
     */
    private Captcha getCaptchaInstance(FacesContext context) {
        return Captcha.load(
                (HttpServletRequest) context.getExternalContext().getRequest(),
                getId()
        );
    }

    /**
     * Requires captcha to have been loaded first. Each set field overrides the captcha's setting,
     * and each null field leaves that setting untouched, so defaults come from the captcha itself.
     */
    private void setCaptchaProperties() {
        if (userInputID != null) { captcha.setUserInputID(userInputID); }
        if (codeLength != null) { captcha.setCodeLength(codeLength); }
        if (codeStyle != null) { captcha.setCodeStyle(codeStyle); }
        if (codeTimeout != null) { captcha.setCodeTimeout(codeTimeout); }
        // The CSV text goes through unparsed, and splitting it is left to the captcha's CSV
        // setter.
        if (disallowedCodeSubstrings != null) { captcha.setDisallowedCodeSubstringsCsv(disallowedCodeSubstrings); }
        if (imageStyle != null) { captcha.setImageStyle(imageStyle); }
        if (imageFormat != null) { captcha.setImageFormat(imageFormat); }
        if (imageColorMode != null) { captcha.setImageColorMode(imageColorMode); }
        // Width and height are merged with the captcha's current size because ImageSize needs
        // both. For example, with only imageWidth set to 250 and a current size of 200 by 50, the
        // new size is 250 by 50.
        if (imageWidth != null || imageHeight != null) {
            ImageSize imageSize = captcha.getImageSize();
            // The merged values are written back into the fields. After the first render both are
            // therefore non-null, and later renders reuse them instead of reading the captcha's
            // size again.
            imageWidth = (imageWidth != null) ? imageWidth : imageSize.getWidth();
            imageHeight =  (imageHeight != null) ? imageHeight : imageSize.getHeight();
            captcha.setImageSize(new ImageSize(imageWidth, imageHeight));
        }
        // Color.decode reads decimal, octal or hex text; for example, #336699 gives red 0x33,
        // green 0x66 and blue 0x99. It throws NumberFormatException on text it cannot parse.
        if (customLightColor != null) { captcha.setCustomLightColor(Color.decode(customLightColor)); }
        if (customDarkColor != null) { captcha.setCustomDarkColor(Color.decode(customDarkColor)); }
        if (soundEnabled != null) { captcha.setSoundEnabled(soundEnabled); }
        if (soundStyle != null) { captcha.setSoundStyle(soundStyle); }
        if (soundFormat != null) { captcha.setSoundFormat(soundFormat); }
        if (soundRegenerationMode != null) { captcha.setSoundRegenerationMode(soundRegenerationMode); }
        if (soundStartDelay != null) { captcha.setSoundStartDelay(soundStartDelay); }
        if (locale != null) { captcha.setLocale(locale); }
        if (helpLinkEnabled != null) { captcha.setHelpLinkEnabled(helpLinkEnabled); }
        if (helpLinkMode != null) { captcha.setHelpLinkMode(helpLinkMode); }
        if (tabIndex != null) { captcha.setTabIndex(tabIndex); }
        if (imageTooltip != null) { captcha.setImageTooltip(imageTooltip); }
        if (soundTooltip != null) { captcha.setSoundTooltip(soundTooltip); }
        if (reloadTooltip != null) { captcha.setReloadTooltip(reloadTooltip); }
        if (helpLinkText != null) { captcha.setHelpLinkText(helpLinkText); }
        if (helpLinkUrl != null) { captcha.setHelpLinkUrl(helpLinkUrl); }
        if (reloadEnabled != null) { captcha.setReloadEnabled(reloadEnabled); }
        if (useSmallIcons != null) { captcha.setUseSmallIcons(useSmallIcons); }
        if (useHorizontalIcons != null) { captcha.setUseHorizontalIcons(useHorizontalIcons); }
        if (soundIconUrl != null) { captcha.setSoundIconUrl(soundIconUrl); }
        if (reloadIconUrl != null) { captcha.setReloadIconUrl(reloadIconUrl); }
        if (iconsDivWidth != null) { captcha.setIconsDivWidth(iconsDivWidth); }
        if (additionalCssClasses != null) { captcha.setAdditionalCssClasses(additionalCssClasses); }
        if (additionalInlineCss != null) { captcha.setAdditionalInlineCss(additionalInlineCss); }
        if (addCssInclude != null) { captcha.setAddCssInclude(addCssInclude); }
        if (addScriptInclude != null) { captcha.setAddScriptInclude(addScriptInclude); }
        if (addInitScriptInclude != null) { captcha.setAddInitScriptInclude(addInitScriptInclude); }
        if (autoFocusInput != null) { captcha.setAutoFocusInput(autoFocusInput); }
        if (autoClearInput != null) { captcha.setAutoClearInput(autoClearInput); }
        if (autoUppercaseInput != null) { captcha.setAutoUppercaseInput(autoUppercaseInput); }
        if (autoReloadExpiredCaptchas != null) { captcha.setAutoReloadExpiredCaptchas(autoReloadExpiredCaptchas); }
        if (autoReloadTimeout != null) { captcha.setAutoReloadTimeout(autoReloadTimeout); }
        if (remoteScriptEnabled != null) { captcha.setRemoteScriptEnabled(remoteScriptEnabled); }
        if (javaScriptRequired != null) { captcha.setJavaScriptRequired(javaScriptRequired); }
    }

}
