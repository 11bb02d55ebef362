/*
 * Carries a captcha tag's attributes from a JSP page into the JSF component. The container calls
 * one setter for each attribute written on the tag, and each setter stores the raw value, leaving
 * enum and list values as text. When the component is created or updated, setProperties first lets
 * the base class apply its own attributes. It then copies every non-null value into the
 * component's attribute map under the same property name. getComponentType names the component to
 * create, and getRendererType returns null so that the tag sets no renderer type.
 */
package com.pelretia.botdetect.web.jsf;

import javax.faces.component.UIComponent;
import javax.faces.webapp.UIComponentELTag;

/**
 * BotDetect {@link UIComponent} custom tag handler.
 */
public class JsfCaptchaHandler extends UIComponentELTag {

    /**
     * These fields mirror the component's settings by name, but enum and list settings stay
     * Strings here and are parsed when they reach the component's setters. Null means the
     * attribute did not appear on the tag.
     */
    private String userInputID;
    private Integer codeLength;
    private String codeStyle;
    private Integer codeTimeout;
    private String disallowedCodeSubstrings;
    private String imageStyle;
    private String imageFormat;
    private String imageColorMode;
    private Integer imageWidth;
    private Integer imageHeight;
    private String customLightColor;
    private String customDarkColor;
    private Boolean soundEnabled;
    private String soundStyle;
    private String soundFormat;
    private String soundRegenerationMode;
    private Integer soundStartDelay;
    private String locale;
    private Boolean helpLinkEnabled;
    private String helpLinkMode;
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
     * Boxing the int makes the field non-null once the tag supplies the attribute, even with a
     * value of 0, so the value is forwarded.
     */
    public void setCodeLength(int codeLength) {
        this.codeLength = codeLength;
    }

    /**
     * Stored as given and forwarded as text; the handler does no checking of its own.
     */
    public void setUserInputID(String userInputID) {
        this.userInputID = userInputID;
    }

    /**
     * Kept as raw text; the handler never checks whether it names a valid style.
     */
    public void setCodeStyle(String codeStyle) {
        this.codeStyle = codeStyle;
    }

    public void setCodeTimeout(int timeout) {
        codeTimeout = timeout;
    }

    public void setDisallowedCodeSubstrings(String disallowedCodeSubstrings) {
        this.disallowedCodeSubstrings = disallowedCodeSubstrings;
    }

    /**
     * A comma-delimited list of styles stays a single String here, and the component splits it
     * later.
     */
    public void setImageStyle(String imageStyle) {
        this.imageStyle = imageStyle;
    }

    public void setImageFormat(String imageFormat) {
        this.imageFormat = imageFormat;
    }

    public void setImageColorMode(String imageColorMode) {
        this.imageColorMode = imageColorMode;
    }

    /**
     * As with codeLength, any int supplied makes the field non-null, so it is always forwarded.
     */
    public void setImageWidth(int width) {
        imageWidth = width;
    }

    public void setImageHeight(int height) {
        imageHeight = height;
    }

    /**
     * Color text is forwarded unparsed, so a bad value shows up only when the component decodes it
     * at render time.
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

    public void setSoundStyle(String soundStyle) {
        this.soundStyle = soundStyle;
    }

    public void setSoundFormat(String soundFormat) {
        this.soundFormat = soundFormat;
    }

    public void setSoundRegenerationMode(String soundRegenerationMode) {
        this.soundRegenerationMode = soundRegenerationMode;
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

    public void setHelpLinkMode(String helpLinkMode) {
        this.helpLinkMode = helpLinkMode;
    }

    public void setTabIndex(int index) {
        this.tabIndex = index;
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
        this.reloadEnabled = enabled;
    }

    public void setUseSmallIcons(boolean enabled) {
        this.useSmallIcons = enabled;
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
     * The base call runs first so that standard attributes such as rendered are applied before
     * these. Each key is the name of a JsfCaptcha setter. The JSF attribute map passes a key that
     * names a writable bean property to that property's setter. So, for a JsfCaptcha, putting
     * codeStyle calls setCodeStyle with the text, and an Integer under codeLength is unboxed into
     * setCodeLength.
     */
    @Override
    protected void setProperties(UIComponent component) {
        super.setProperties(component);
        // Only attributes present on the tag are put, so this method adds no entry for an unused
        // attribute and the matching component field stays null.
        if (userInputID != null) { component.getAttributes().put("userInputID", userInputID); }
        if (codeLength != null) { component.getAttributes().put("codeLength", codeLength); }
        if (codeStyle != null) { component.getAttributes().put("codeStyle", codeStyle); }
        if (codeTimeout != null) { component.getAttributes().put("codeTimeout", codeTimeout); }
        if (disallowedCodeSubstrings != null) { component.getAttributes().put("disallowedCodeSubstrings", disallowedCodeSubstrings); }
        if (imageStyle != null) { component.getAttributes().put("imageStyle", imageStyle); }
        if (imageFormat != null) { component.getAttributes().put("imageFormat", imageFormat); }
        if (imageColorMode != null) { component.getAttributes().put("imageColorMode", imageColorMode); }
        // Width and height are forwarded separately. The component merges a lone one with the
        // captcha's current size at render time.
        if (imageWidth != null) { component.getAttributes().put("imageWidth", imageWidth); }
        if (imageHeight != null) { component.getAttributes().put("imageHeight", imageHeight); }
        if (customLightColor != null) { component.getAttributes().put("customLightColor", customLightColor); }
        if (customDarkColor != null) { component.getAttributes().put("customDarkColor", customDarkColor); }
        // Booleans go in boxed, and the component's boolean setters receive the unboxed value.
        if (soundEnabled != null) { component.getAttributes().put("soundEnabled", soundEnabled); }
        if (soundStyle != null) { component.getAttributes().put("soundStyle", soundStyle); }
        if (soundFormat != null) { component.getAttributes().put("soundFormat", soundFormat); }
        if (soundRegenerationMode != null) { component.getAttributes().put("soundRegenerationMode", soundRegenerationMode); }
        if (soundStartDelay != null) { component.getAttributes().put("soundStartDelay", soundStartDelay); }
        // The locale text is forwarded unchanged, and the component passes it straight to the
        // captcha.
        if (locale != null) { component.getAttributes().put("locale", locale); }
        if (helpLinkEnabled != null) { component.getAttributes().put("helpLinkEnabled", helpLinkEnabled); }
        if (helpLinkMode != null) { component.getAttributes().put("helpLinkMode", helpLinkMode); }
        if (tabIndex != null) { component.getAttributes().put("tabIndex", tabIndex); }
        if (imageTooltip != null) { component.getAttributes().put("imageTooltip", imageTooltip); }
        if (soundTooltip != null) { component.getAttributes().put("soundTooltip", soundTooltip); }
        if (reloadTooltip != null) { component.getAttributes().put("reloadTooltip", reloadTooltip); }
        if (helpLinkText != null) { component.getAttributes().put("helpLinkText", helpLinkText); }
        if (helpLinkUrl != null) { component.getAttributes().put("helpLinkUrl", helpLinkUrl); }
        if (reloadEnabled != null) { component.getAttributes().put("reloadEnabled", reloadEnabled); }
        if (useSmallIcons != null) { component.getAttributes().put("useSmallIcons", useSmallIcons); }
        if (useHorizontalIcons != null) { component.getAttributes().put("useHorizontalIcons", useHorizontalIcons); }
        if (soundIconUrl != null) { component.getAttributes().put("soundIconUrl", soundIconUrl); }
        if (reloadIconUrl != null) { component.getAttributes().put("reloadIconUrl", reloadIconUrl); }
        if (iconsDivWidth != null) { component.getAttributes().put("iconsDivWidth", iconsDivWidth); }
        if (additionalCssClasses != null) { component.getAttributes().put("additionalCssClasses", additionalCssClasses); }
        if (additionalInlineCss != null) { component.getAttributes().put("additionalInlineCss", additionalInlineCss); }
        if (addCssInclude != null) { component.getAttributes().put("addCssInclude", addCssInclude); }
        if (addScriptInclude != null) { component.getAttributes().put("addScriptInclude", addScriptInclude); }
        if (addInitScriptInclude != null) { component.getAttributes().put("addInitScriptInclude", addInitScriptInclude); }
        if (autoFocusInput != null) { component.getAttributes().put("autoFocusInput", autoFocusInput); }
        if (autoClearInput != null) { component.getAttributes().put("autoClearInput", autoClearInput); }
        if (autoUppercaseInput != null) { component.getAttributes().put("autoUppercaseInput", autoUppercaseInput); }
        if (autoReloadExpiredCaptchas != null) { component.getAttributes().put("autoReloadExpiredCaptchas", autoReloadExpiredCaptchas); }
        // This timeout is forwarded whether or not autoReloadExpiredCaptchas was set; neither
        // value depends on the other here.
        if (autoReloadTimeout != null) { component.getAttributes().put("autoReloadTimeout", autoReloadTimeout); }
        if (remoteScriptEnabled != null) { component.getAttributes().put("remoteScriptEnabled", remoteScriptEnabled); }
        if (javaScriptRequired != null) { component.getAttributes().put("javaScriptRequired", javaScriptRequired); }
    }

    /**
     * The application creates the component registered under this type. JsfCaptcha returns this
     * same string as its family and renderer type.
     */
    @Override
    public String getComponentType() {
        return "com.pelretia.botdetect.web.jsf.jsfCaptcha";
    }

    /**
     * Returning null keeps the base setProperties from assigning a renderer type, so the component
     * keeps the type it reports itself.
     */
    @Override
    public String getRendererType() { return null; }

}
