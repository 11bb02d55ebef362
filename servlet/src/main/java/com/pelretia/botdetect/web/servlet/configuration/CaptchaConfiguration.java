/*
 * Resolves each captcha setting for one request by asking a BotDetectConfigurationParameter, built
 * over the session's servlet context, for the raw value and then parsing, validating or
 * range-checking it. When a value is missing, unparseable or out of range, the getter returns a
 * fallback, either a CaptchaDefaults constant or a literal such as 1200 or "en-US". Nothing is
 * cached: the provider-backed getters read through the provider again on every call. Two getters
 * combine other state: getServletRequestPath prepends the request's context path, and
 * isAutoReloadExpiredCaptchas is also gated by isReloadEnabled. getRealPath asks the context
 * directly.
 */
package com.pelretia.botdetect.web.servlet.configuration;

import com.pelretia.botdetect.CaptchaRandomization;
import com.pelretia.botdetect.CodeStyle;
import com.pelretia.botdetect.HelpLinkMode;
import com.pelretia.botdetect.ImageColorMode;
import com.pelretia.botdetect.ImageFormat;
import com.pelretia.botdetect.ImageSize;
import com.pelretia.botdetect.ImageStyle;
import com.pelretia.botdetect.SoundFormat;
import com.pelretia.botdetect.SoundRegenerationMode;
import com.pelretia.botdetect.SoundStyle;
import com.pelretia.botdetect.configuration.ICaptchaConfiguration;
import com.pelretia.botdetect.internal.infrastructure.text.StringHelper;
import com.pelretia.botdetect.internal.support.CaptchaDefaults;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

/**
 * Captcha config stored in init parameters
 */
public class CaptchaConfiguration implements ICaptchaConfiguration {
    /**
     * Kept only so getServletRequestPath can prefix the request's context path.
     */
    private HttpServletRequest httpRequest;
    /**
     * Shared by the provider and getRealPath; it is taken from the session rather than from the
     * request.
     */
    private ServletContext context;
    /**
     * Source of the raw setting values; every getter except getRealPath goes through it.
     */
    private BotDetectConfigurationParameter configurationProvider;


    public CaptchaConfiguration(HttpServletRequest request) {
        this.httpRequest = request;
        // getSession(true) starts a session if the request has none, so building this object has
        // that side effect.
        this.context = request.getSession(true).getServletContext();
        this.configurationProvider = new BotDetectConfigurationParameter(context);
    }


    /**
     * Accepts either one number or a "min-max" range. A single value must lie in 1 to 15: "5"
     * gives 5, while "20", "0" or "abc" give CaptchaDefaults.CODE_LENGTH. A range such as "3-6"
     * yields a length drawn by CaptchaRandomization on each call, so two calls can return
     * different lengths.
     */
    public Integer getCodeLength() {
        Integer retValue = CaptchaDefaults.CODE_LENGTH;
        String initParam;
        int initParamInt = 0;

        if (configurationProvider != null) {

            initParam = configurationProvider.getCodeLengthString();
            if (StringHelper.hasValue(initParam)) {
                // Any hyphen sends the value to the range branch. So "-5" splits into "" and "5",
                // the empty string fails to parse, and the default is returned.
                if (!initParam.contains("-")) {
                    try {
                        // A NumberFormatException from valueOf is caught below and mapped to the
                        // default.
                        initParamInt = Integer.valueOf(initParam);

                        // Out-of-range single values fall back instead of being clamped: 16
                        // returns the default, not 15.
                        if (initParamInt < 1 || initParamInt > 15) {
                            return retValue;
                        }

                        return initParamInt;
                    }
                    catch (Exception ex) {
                        return retValue;
                    }
                } else {

                    // "min-max" form: pick a random length in the range
                    String[] lengthPair = initParam.split("-");

                    // String.split drops trailing empty strings, so "5-" yields one element and
                    // falls through to the default at the end. "3-6-9" still uses only its first
                    // two parts, 3 and 6.
                    if (lengthPair.length > 1) {

                        try {
                            int codeMinLength = Integer.valueOf(lengthPair[0]);
                            int codeMaxLength = Integer.valueOf(lengthPair[1]);

                            // A reversed range like "6-3" skips this and reaches the final
                            // default. The 1 to 15 limit of the single-value branch is not applied
                            // to the range ends.
                            if (codeMaxLength >= codeMinLength) {
                                return CaptchaRandomization.getRandomCodeLength(codeMinLength, codeMaxLength);
                            }
                        } catch (Exception ex) {
                            return retValue;
                        }

                    }

                }
            }

        }

        return retValue;
    }


    /**
     * An unset value, or one that CodeStyle.parseString cannot map (it returns null), keeps
     * CaptchaDefaults.CODE_STYLE.
     */
    public CodeStyle getCodeStyle() {
        CodeStyle retValue = CaptchaDefaults.CODE_STYLE;
        String initParam;

        if (configurationProvider != null) {
            initParam = configurationProvider.getCodeStyleString();
            if (StringHelper.hasValue(initParam)) {
                CodeStyle tmp = CodeStyle.parseString(initParam);
                if (tmp != null) {
                    retValue = tmp;
                }
            }
        }

        return retValue;
    }

    /**
     * An unset or blank value gives a new empty list; otherwise StringHelper.parseCsv splits the
     * comma-separated value.
     */
    public List<String> getDisallowedCodeSubstrings() {
        List<String> retValue = new ArrayList<String>();
        String initParam;

        if (configurationProvider != null) {
            initParam = configurationProvider.getDisallowedCodeSubstringsString();

            if (StringHelper.hasValue(initParam)) {
                retValue = StringHelper.parseCsv(initParam);
            }
            else {
                return retValue;
            }
        }

        return retValue;
    }

    /**
     * Accepted values lie within 30 to 7200 inclusive: 20 or 9000 return 1200, while 3600 returns
     * 3600. An exception from the provider also returns 1200.
     */
    public int getCodeTimeout() {
        int retValue = 1200;
        int initParamInt;

        if (configurationProvider != null) {
            try {
                initParamInt = configurationProvider.getCodeTimeout();

                if (initParamInt < 30 || initParamInt > 7200) {
                    return retValue;
                }

                return initParamInt;
            }
            catch (Exception ex) {
                return retValue;
            }
        }

        return retValue;
    }

    /**
     * The Boolean getters share one rule: a null from the provider means unset and keeps the
     * literal default, which here is false.
     */
    public boolean isTestModeEnabled() {
        boolean retValue = false;
        Boolean initParam;

        if (configurationProvider != null) {
            initParam = configurationProvider.isTestModeEnabled();
            if (initParam != null) {
                retValue = initParam;
            }
        }

        return retValue;
    }

    /**
     * Returns an empty list when nothing is configured or when nothing in the comma-delimited
     * value parses to an ImageStyle. A returned list is never null.
     */
    public List<ImageStyle> getImageStyle() {
        List<ImageStyle> retValue = new ArrayList<ImageStyle>();
        List<ImageStyle> tmp;
        String initParam;

        if (configurationProvider != null) {
            initParam = configurationProvider.getImageStyleString();
            if (StringHelper.hasValue(initParam)) {
                tmp = ImageStyle.parseCommaDelimitedString(initParam);
                if (!tmp.isEmpty()) {
                    retValue = tmp;
                }
            }
        }

        return retValue;
    }

    /**
     * Width and height are checked separately, each against the inclusive bounds of
     * CaptchaDefaults.MIN_IMAGE_SIZE and MAX_IMAGE_SIZE. So a bad height keeps 50 while a valid
     * width is still used.
     */
    public ImageSize getImageSize() {
        int width = 250;
        int height = 50;
        int paramIntValue;
        ImageSize retValue;

        if (configurationProvider != null) {
            try {
                paramIntValue = configurationProvider.getImageWidth();
                if (CaptchaDefaults.MIN_IMAGE_SIZE.getWidth() <= paramIntValue
                        && CaptchaDefaults.MAX_IMAGE_SIZE.getWidth() >= paramIntValue )
                {
                    width = paramIntValue;
                }
            }
            catch (Exception ex) {
            }

            // A failure while reading the width does not stop the height from being read.
            try {
                paramIntValue = configurationProvider.getImageHeight();
                if (CaptchaDefaults.MIN_IMAGE_SIZE.getHeight() <= paramIntValue
                        && CaptchaDefaults.MAX_IMAGE_SIZE.getHeight() >= paramIntValue )
                {
                    height = paramIntValue;
                }
            }
            catch (Exception ex) {
            }
        }

        // Always builds a new ImageSize, which is 250 by 50 when nothing valid is configured.
        retValue = new ImageSize(width, height);

        return retValue;
    }

    /**
     * Typed getters like this one take the provider's already-parsed value and fall back to the
     * CaptchaDefaults constant when it returns null.
     */
    public ImageFormat getImageFormat() {
        ImageFormat retValue = CaptchaDefaults.IMAGE_FORMAT;
        ImageFormat initParam;

        if (configurationProvider != null) {
            initParam = configurationProvider.getImageFormat();
            if (initParam != null) {
                retValue = initParam;
            }
        }

        return retValue;
    }

    public ImageColorMode getImageColorMode() {
        ImageColorMode retValue = CaptchaDefaults.IMAGE_COLOR_MODE;
        ImageColorMode initParam;

        if (configurationProvider != null) {
            initParam = configurationProvider.getImageColorMode();
            if (initParam != null) {
                retValue = initParam;
            }
        }

        return retValue;
    }

    /**
     * The provider string goes straight to Color.decode, which accepts forms like "#1A1A1A" or
     * "0x1A1A1A". A null or malformed value makes decode throw, and the catch returns
     * CaptchaDefaults.CUSTOM_DARK_COLOR.
     */
    public Color getCustomDarkColor() {
        Color retValue = CaptchaDefaults.CUSTOM_DARK_COLOR;
        String initParam;

        if (configurationProvider != null) {
            initParam = configurationProvider.getCustomDarkColor();
        } else {
            return retValue;
        }

        try {
            retValue = Color.decode(initParam);
        } catch (Exception ex) {
            return retValue;
        }

        return retValue;
    }

    /**
     * Uses the same decoding and fallback as getCustomDarkColor, with
     * CaptchaDefaults.CUSTOM_LIGHT_COLOR as the default.
     */
    public Color getCustomLightColor() {
        Color retValue = CaptchaDefaults.CUSTOM_LIGHT_COLOR;
        String initParam;

        if (configurationProvider != null) {
            initParam = configurationProvider.getCustomLightColor();
        } else {
            return retValue;
        }

        try {
            retValue = Color.decode(initParam);
        } catch (Exception ex) {
            return retValue;
        }

        return retValue;
    }

    /**
     * Parsed like getImageStyle; an empty list comes back when the value is unset or nothing in it
     * parses.
     */
    public List<ImageStyle> getDisabledImageStyles() {
        List<ImageStyle> retValue = new ArrayList<ImageStyle>();
        List<ImageStyle> tmp;
        String initParam;

        if (configurationProvider != null) {
            initParam = configurationProvider.getDisabledImageStylesString();
            if (StringHelper.hasValue(initParam)) {
                tmp = ImageStyle.parseCommaDelimitedString(initParam);
                if (!tmp.isEmpty()) {
                    retValue = tmp;
                }
            }
        }

        return retValue;
    }

    /**
     * Defaults to true, so sound stays on unless the provider returns false.
     */
    public boolean isSoundEnabled() {
        boolean retValue = true;
        Boolean initParam;

        if (configurationProvider != null) {
            initParam = configurationProvider.isSoundEnabled();
            if (initParam != null) {
                retValue = initParam;
            }
        }

        return retValue;
    }

    /**
     * Uses the same empty-list fallback as getImageStyle, parsed through SoundStyle instead.
     */
    public List<SoundStyle> getSoundStyle() {
        List<SoundStyle> retValue = new ArrayList<SoundStyle>();
        List<SoundStyle> tmp;
        String initParam;

        if (configurationProvider != null) {
            initParam = configurationProvider.getSoundStyleString();
            if (StringHelper.hasValue(initParam)) {
                tmp = SoundStyle.parseCommaDelimitedString(initParam);
                if (!tmp.isEmpty()) {
                    retValue = tmp;
                }
            }
        }

        return retValue;
    }

    public SoundFormat getSoundFormat() {
        SoundFormat retValue = CaptchaDefaults.SOUND_FORMAT;
        SoundFormat initParam;

        if (configurationProvider != null) {
            initParam = configurationProvider.getSoundFormat();
            if (initParam != null) {
                retValue = initParam;
            }
        }

        return retValue;
    }

    public SoundRegenerationMode getSoundRegenerationMode() {
        SoundRegenerationMode retValue = CaptchaDefaults.SOUND_REGENERATION_MODE;
        SoundRegenerationMode initParam;

        if (configurationProvider != null) {
            initParam = configurationProvider.getSoundRegenerationMode();
            if (initParam != null) {
                retValue = initParam;
            }
        }

        return retValue;
    }

    /**
     * A blank or missing folder keeps CaptchaDefaults.SOUND_PACKAGES_FOLDER. No check is made here
     * that the folder exists.
     */
    public String getSoundPackagesFolder() {
        String retValue = CaptchaDefaults.SOUND_PACKAGES_FOLDER;
        String initParam;

        if (configurationProvider != null) {
            initParam = configurationProvider.getSoundPackagesFolder();
            if (StringHelper.hasValue(initParam)) {
                retValue = initParam;
            }
        }

        return retValue;
    }

    public boolean isWarnAboutMissingSoundPackages() {
        boolean retValue = true;
        Boolean initParam;

        if (configurationProvider != null) {
            initParam = configurationProvider.isWarnAboutMissingSoundPackages();
            if (initParam != null) {
                retValue = initParam;
            }
        }

        return retValue;
    }

    /**
     * Uses the same empty-list fallback as getSoundStyle.
     */
    public List<SoundStyle> getDisabledSoundStyles() {
        List<SoundStyle> retValue = new ArrayList<SoundStyle>();
        List<SoundStyle> tmp;
        String initParam;

        if (configurationProvider != null) {
            initParam = configurationProvider.getDisabledSoundStylesString();
            if (StringHelper.hasValue(initParam)) {
                tmp = SoundStyle.parseCommaDelimitedString(initParam);
                if (!tmp.isEmpty()) {
                    retValue = tmp;
                }
            }
        }

        return retValue;
    }

    /**
     * Falls back to the literal "en-US"; a configured string is returned without validation.
     */
    public String getLocale() {
        String retValue = "en-US";
        String initParam;

        if (configurationProvider != null) {
            initParam = configurationProvider.getLocale();
            if (StringHelper.hasValue(initParam)) {
                retValue = initParam;
            }
        }

        return retValue;
    }

    /**
     * The three tooltip getters and getHelpLinkUrl fall back to the text in
     * CaptchaDefaults.LOCALIZATION when the parameter is blank.
     */
    public String getImageTooltip() {
        String retValue = CaptchaDefaults.LOCALIZATION.getImageTooltip();
        String initParam;

        if (configurationProvider != null) {
            initParam = configurationProvider.getImageTooltip();
            if (StringHelper.hasValue(initParam)) {
                retValue = initParam;
            }
        }

        return retValue;
    }

    public String getSoundTooltip() {
        String retValue = CaptchaDefaults.LOCALIZATION.getSoundTooltip();
        String initParam;

        if (configurationProvider != null) {
            initParam = configurationProvider.getSoundTooltip();
            if (StringHelper.hasValue(initParam)) {
                retValue = initParam;
            }
        }

        return retValue;
    }

    public String getReloadTooltip() {
        String retValue = CaptchaDefaults.LOCALIZATION.getReloadTooltip();
        String initParam;

        if (configurationProvider != null) {
            initParam = configurationProvider.getReloadTooltip();
            if (StringHelper.hasValue(initParam)) {
                retValue = initParam;
            }
        }

        return retValue;
    }

    /**
     * Unlike the other text getters, this one defaults to null, so callers must handle a missing
     * help link text.
     */
    public String getHelpLinkText() {
        String retValue = null;
        String initParam;

        if (configurationProvider != null) {
            initParam = configurationProvider.getHelpLinkText();
            if (StringHelper.hasValue(initParam)) {
                retValue = initParam;
            }
        }

        return retValue;
    }

    public String getHelpLinkUrl() {
        String retValue = CaptchaDefaults.LOCALIZATION.getHelpLinkUrl();
        String initParam;

        if (configurationProvider != null) {
            initParam = configurationProvider.getHelpLinkUrl();
            if (StringHelper.hasValue(initParam)) {
                retValue = initParam;
            }
        }

        return retValue;
    }

    public boolean isReloadEnabled() {
        boolean retValue = true;
        Boolean initParam;

        if (configurationProvider != null) {
            initParam = configurationProvider.isReloadEnabled();
            if (initParam != null) {
                retValue = initParam;
            }
        }

        return retValue;
    }

    /**
     * Returns the boxed Boolean, defaulting to CaptchaDefaults.USE_SMALL_ICONS when the provider
     * gives null.
     */
    public Boolean isUseSmallIcons() {
        Boolean retValue = CaptchaDefaults.USE_SMALL_ICONS;
        Boolean initParam;

        if (configurationProvider != null) {
            initParam = configurationProvider.isUseSmallIcons();
            if (initParam != null) {
                retValue = initParam;
            }
        }

        return retValue;
    }

    public Boolean isUseHorizontalIcons() {
        Boolean retValue = CaptchaDefaults.USE_HORIZONTAL_ICONS;
        Boolean initParam;

        if (configurationProvider != null) {
            initParam = configurationProvider.isUseHorizontalIcons();
            if (initParam != null) {
                retValue = initParam;
            }
        }

        return retValue;
    }

    public String getSoundIconUrl() {
        String retValue = CaptchaDefaults.SOUND_ICON_URL;
        String initParam;

        if (configurationProvider != null) {
            initParam = configurationProvider.getSoundIconUrl();
            if (StringHelper.hasValue(initParam)) {
                retValue = initParam;
            }
        }

        return retValue;
    }

    public String getReloadIconUrl() {
        String retValue = CaptchaDefaults.RELOAD_ICON_URL;
        String initParam;

        if (configurationProvider != null) {
            initParam = configurationProvider.getReloadIconUrl();
            if (StringHelper.hasValue(initParam)) {
                retValue = initParam;
            }
        }

        return retValue;
    }

    /**
     * The provider's value replaces the default with no range or null check. Only an exception
     * from the provider keeps CaptchaDefaults.ICONS_DIV_WIDTH.
     */
    public Integer getIconsDivWidth() {
        Integer retValue = CaptchaDefaults.ICONS_DIV_WIDTH;
        Integer initParam;

        if (configurationProvider != null) {
            try {
                initParam = configurationProvider.getIconsDivWidth();
                retValue = initParam;
            } catch (Exception ex) {
                return retValue;
            }
        }

        return retValue;
    }

    public boolean isHelpLinkEnabled() {
        boolean retValue = true;
        Boolean initParam;

        if (configurationProvider != null) {
            initParam = configurationProvider.isHelpLinkEnabled();
            if (initParam != null) {
                retValue = initParam;
            }
        }

        return retValue;
    }

    public HelpLinkMode getHelpLinkMode() {
        HelpLinkMode retValue = CaptchaDefaults.HELP_LINK_MODE;
        HelpLinkMode initParam;

        if (configurationProvider != null) {
            initParam = configurationProvider.getHelpLinkMode();
            if (initParam != null) {
                retValue = initParam;
            }
        }

        return retValue;
    }

    /**
     * Defaults to the empty string rather than null, so callers never receive null here.
     */
    public String getAdditionalCssClasses() {
        String retValue = "";
        String initParam;

        if (configurationProvider != null) {
            initParam = configurationProvider.getAdditionalCssClasses();
            if (StringHelper.hasValue(initParam)) {
                retValue = initParam;
            }
        }

        return retValue;
    }

    /**
     * Uses the same empty-string default as getAdditionalCssClasses.
     */
    public String getAdditionalInlineCss() {
        String retValue = "";
        String initParam;

        if (configurationProvider != null) {
            initParam = configurationProvider.getAdditionalInlineCss();
            if (StringHelper.hasValue(initParam)) {
                retValue = initParam;
            }
        }

        return retValue;
    }

    public boolean isAddCssInclude() {
        boolean retValue = true;
        Boolean initParam;

        if (configurationProvider != null) {
            initParam = configurationProvider.isAddCssInclude();
            if (initParam != null) {
                retValue = initParam;
            }
        }

        return retValue;
    }

    public boolean isAddScriptInclude() {
        boolean retValue = true;
        Boolean initParam;

        if (configurationProvider != null) {
            initParam = configurationProvider.isAddScriptInclude();
            if (initParam != null) {
                retValue = initParam;
            }
        }

        return retValue;
    }

    public boolean isAutoUppercaseInput() {
        boolean retValue = true;
        Boolean initParam;

        if (configurationProvider != null) {
            initParam = configurationProvider.isAutoUppercaseInput();
            if (initParam != null) {
                retValue = initParam;
            }
        }

        return retValue;
    }

    public boolean isAutoFocusInput() {
        boolean retValue = true;
        Boolean initParam;

        if (configurationProvider != null) {
            initParam = configurationProvider.isAutoFocusInput();
            if (initParam != null) {
                retValue = initParam;
            }
        }

        return retValue;
    }

    public boolean isAutoClearInput() {
        boolean retValue = true;
        Boolean initParam;

        if (configurationProvider != null) {
            initParam = configurationProvider.isAutoClearInput();
            if (initParam != null) {
                retValue = initParam;
            }
        }

        return retValue;
    }

    public boolean isAutoReloadExpiredCaptchas() {
        boolean retValue = true;
        Boolean initParam;

        if (configurationProvider != null) {
            initParam = configurationProvider.isAutoReloadExpiredCaptchas();
            if (initParam != null) {
                retValue = initParam;
            }
        }

        // Auto-reload also needs reload to be enabled. With reload disabled this returns false
        // even if auto-reload is configured as true. isReloadEnabled reads the provider a second
        // time.
        return isReloadEnabled() && retValue;
    }

    /**
     * The default of 7200 is used only when the provider throws. Any returned value, including
     * zero or a negative number, is passed through unchecked.
     */
    public int getAutoReloadTimeout() {
        int retValue = 7200;
        int initParam;

        if (configurationProvider != null) {
            try {
                initParam = configurationProvider.getAutoReloadTimeout();
                retValue = initParam;
            } catch (Exception ex) {
                return retValue;
            }
        }

        return retValue;
    }

    /**
     * Defaults to 0; otherwise the provider's value is returned with no range check.
     */
    public int getSoundStartDelay() {
        int retValue = 0;
        int initParam;

        if (configurationProvider != null) {
            try {
                initParam = configurationProvider.getSoundStartDelay();
                retValue = initParam;
            } catch (Exception ex) {
                return retValue;
            }
        }

        return retValue;
    }

    public boolean isRemoteScriptEnabled() {
        boolean retValue = true;
        Boolean initParam;

        if (configurationProvider != null) {
            initParam = configurationProvider.isRemoteScriptEnabled();
            if (initParam != null) {
                retValue = initParam;
            }
        }

        return retValue;
    }

    public boolean isJavaScriptRequired() {
        boolean retValue = true;
        Boolean initParam;

        if (configurationProvider != null) {
            initParam = configurationProvider.isJavaScriptRequired();
            if (initParam != null) {
                retValue = initParam;
            }
        }

        return retValue;
    }

    /**
     * The default of 15 is used only when the provider call throws.
     */
    public int getRequestFilterRepeatedRequestsAllowed() {
        int retValue = 15;
        int initParam;

        if (configurationProvider != null) {
            try {
                initParam = configurationProvider.getRequestFilterRepeatedRequestsAllowed();
                retValue = initParam;
            } catch (Exception ex) {
                return retValue;
            }
        }

        return retValue;
    }

    /**
     * The configured or default path is appended to the request's context path: under context
     * "/shop", a path of "/captcha" gives "/shop/captcha". In the root context getContextPath is
     * "", so the path is returned alone.
     */
    public String getServletRequestPath() {
        String retValue = CaptchaDefaults.SERVLET_REQUEST_PATH;
        String initParam;

        if (configurationProvider != null) {
            initParam = configurationProvider.getServletRequestPath();
            if (StringHelper.hasValue(initParam)) {
                retValue = initParam;
            }
        }

        return httpRequest.getContextPath() + retValue;
    }

    /**
     * Defaults to false, unlike most Boolean settings here, which default to true.
     */
    public boolean isErrorLoggingEnabled() {
        boolean retValue = false;
        Boolean initParam;

        if (configurationProvider != null) {
            initParam = configurationProvider.isErrorLoggingEnabled();
            if (initParam != null) {
                retValue = initParam;
            }
        }

        return retValue;
    }

    /**
     * Asks the servlet context for the filesystem path of the web application root. The servlet
     * API returns null when the container cannot map it to a real path, such as when running from
     * an unexpanded archive.
     */
    public String getRealPath() {
        return context.getRealPath("");
    }
}
