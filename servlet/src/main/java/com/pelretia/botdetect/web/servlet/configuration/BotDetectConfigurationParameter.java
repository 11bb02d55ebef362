package com.pelretia.botdetect.web.servlet.configuration;

import com.pelretia.botdetect.HelpLinkMode;
import com.pelretia.botdetect.ImageColorMode;
import com.pelretia.botdetect.ImageFormat;
import com.pelretia.botdetect.SoundFormat;
import com.pelretia.botdetect.SoundRegenerationMode;

import javax.servlet.ServletContext;

/**
 * BotDetect configuration read from the ServletConfiguration.
 */
public class BotDetectConfigurationParameter extends ServletConfiguration {

    /**
     * BotDetect configuration constructor.
     *
     * @param servletContext The current ServletContext
     */
    public BotDetectConfigurationParameter(final ServletContext servletContext) {
        super(servletContext);
    }

    /**
     * @return Code length setting as string
     */
    public String getCodeLengthString() {
        return getInitParameter("codeLength");
    }

    /**
     * @return Code style setting as string.
     */
    public String getCodeStyleString() {
        return getInitParameter("codeStyle");
    }

    /**
     * @return Code timeout setting as int.
     */
    public int getCodeTimeout() throws Exception {
        return Integer.parseInt(getInitParameter("codeTimeout"));
    }

    /**
     * @return Disallowed code substrings setting as string
     */
    public String getDisallowedCodeSubstringsString() {
        return getInitParameter("disallowedCodeSubstrings");
    }

    /**
     * @return Test Mode enabled/disabled setting as boolean
     */
    public Boolean isTestModeEnabled() {
        String result = getInitParameter("testModeEnabled");

        if (result == null || !(result.equalsIgnoreCase("true") || result.equalsIgnoreCase("false"))) {
            return null;
        }

        return Boolean.valueOf(result);
    }

    /**
     * @return Image style setting as string.
     */
    public String getImageStyleString() {
        return getInitParameter("imageStyle");
    }

    /**
     * @return Image width setting as int
     */
    public int getImageWidth() throws Exception {
        return Integer.parseInt(getInitParameter("imageWidth"));
    }

    /**
     * @return Image height setting as int
     */
    public int getImageHeight() throws Exception {
        return Integer.parseInt(getInitParameter("imageHeight"));
    }

    /**
     * @return Image format setting as ImageFormat enum
     */
    public ImageFormat getImageFormat() {
        return ImageFormat.parseString(getInitParameter("imageFormat"));
    }

    /**
     * @return Image color mode setting as ImageColorMode enum
     */
    public ImageColorMode getImageColorMode() {
        return ImageColorMode.parseString(getInitParameter("imageColorMode"));
    }

    /**
     * @return Custom dark color setting as string
     */
    public String getCustomDarkColor() {
        return getInitParameter("customDarkColor");
    }

    /**
     * @return Custom light color setting as string
     */
    public String getCustomLightColor() {
        return getInitParameter("customLightColor");
    }

    /**
     * @return Disabled image styles setting as string
     */
    public String getDisabledImageStylesString() {
        return getInitParameter("disabledImageStyles");
    }

    /**
     * @return Sound enabled/disabled setting as boolean
     */
    public Boolean isSoundEnabled() {
        String result = getInitParameter("soundEnabled");

        if (result == null || !(result.equalsIgnoreCase("true") || result.equalsIgnoreCase("false"))) {
            return null;
        }

        return Boolean.valueOf(result);
    }

    /**
     * @return Sound style setting as string
     */
    public String getSoundStyleString() {
        return getInitParameter("soundStyle");
    }

    /**
     * @return Sound format setting as SoundFormat enum
     */
    public SoundFormat getSoundFormat() {
        return SoundFormat.parseString(getInitParameter("soundFormat"));
    }

    /**
     * @return Sound regeneration mode setting as SoundRegenerationMode enum
     */
    public SoundRegenerationMode getSoundRegenerationMode() {
        return SoundRegenerationMode.parseString(getInitParameter("soundRegenerationMode"));
    }

    /**
     * @return Folder where external sound packages are located as string
     */
    public String getSoundPackagesFolder() {
        return getInitParameter("soundPackagesFolder");
    }

    /**
     * @return Flag which determines whether BotDetect shows warnings due to missing sound packages
     */
    public Boolean isWarnAboutMissingSoundPackages() {
        String result = getInitParameter("warnAboutMissingSoundPackages");

        if (result == null || !(result.equalsIgnoreCase("true") || result.equalsIgnoreCase("false"))) {
            return null;
        }

        return Boolean.valueOf(result);
    }

    /**
     * @return Disabled sound styles setting as string
     */
    public String getDisabledSoundStylesString() {
        return getInitParameter("disabledSoundStyles");
    }

    /**
     * @return Locale setting as string
     */
    public String getLocale() {
        return getInitParameter("locale");
    }

    /**
     * @return Image tooltip setting as string
     */
    public String getImageTooltip() {
        return getInitParameter("imageTooltip");
    }

    /**
     * @return Sound button tooltip setting as string
     */
    public String getSoundTooltip() {
        return getInitParameter("soundTooltip");
    }

    /**
     * @return Reload button tooltip setting as string
     */
    public String getReloadTooltip() {
        return getInitParameter("reloadTooltip");
    }

    /**
     * @return Help link text setting as string
     */
    public String getHelpLinkText() {
        return getInitParameter("helpLinkText");
    }

    /**
     * @return Help link URL setting as string
     */
    public String getHelpLinkUrl() {
        return getInitParameter("helpLinkUrl");
    }

    /**
     * @return Reload button enabled/disabled setting as boolean
     */
    public Boolean isReloadEnabled() {
        String result = getInitParameter("reloadEnabled");

        if (result == null || !(result.equalsIgnoreCase("true") || result.equalsIgnoreCase("false"))) {
            return null;
        }

        return Boolean.valueOf(result);
    }

    /**
     * @return Use small icons setting as boolean
     */
    public Boolean isUseSmallIcons() {
        String result = getInitParameter("useSmallIcons");

        if (result == null || !(result.equalsIgnoreCase("true") || result.equalsIgnoreCase("false"))) {
            return null;
        }

        return Boolean.valueOf(result);
    }

    /**
     * @return Use horizontal icons setting as boolean
     */
    public Boolean isUseHorizontalIcons() {
        String result = getInitParameter("useHorizontalIcons");

        if (result == null || !(result.equalsIgnoreCase("true") || result.equalsIgnoreCase("false"))) {
            return null;
        }

        return Boolean.valueOf(result);
    }

    /**
     * @return Sound icon URL setting as string
     */
    public String getSoundIconUrl() {
        return getInitParameter("soundIconUrl");
    }

    /**
     * @return Reload icon URL setting as string
     */
    public String getReloadIconUrl() {
        return getInitParameter("reloadIconUrl");
    }

    /**
     * @return Icons div width setting as Integer
     */
    public Integer getIconsDivWidth() throws Exception {
        return Integer.valueOf(getInitParameter("iconsDivWidth"));
    }

    /**
     * @return Help link enabled/disabled setting as boolean
     */
    public Boolean isHelpLinkEnabled() {
        String result = getInitParameter("helpLinkEnabled");

        if (result == null || !(result.equalsIgnoreCase("true") || result.equalsIgnoreCase("false"))) {
            return null;
        }

        return Boolean.valueOf(result);
    }

    /**
     * @return Help link mode setting as HelpLinkMode enum
     */
    public HelpLinkMode getHelpLinkMode() {
        return HelpLinkMode.parseString(getInitParameter("helpLinkMode"));
    }

    /**
     * @return Additional CSS classes setting as string
     */
    public String getAdditionalCssClasses() {
        return getInitParameter("additionalCssClasses");
    }

    /**
     * @return Additional inline CSS setting as string
     */
    public String getAdditionalInlineCss() {
        return getInitParameter("additionalInlineCss");
    }

    /**
     * @return Add CSS include setting as boolean
     */
    public Boolean isAddCssInclude() {
        String result = getInitParameter("addCssInclude");

        if (result == null || !(result.equalsIgnoreCase("true") || result.equalsIgnoreCase("false"))) {
            return null;
        }

        return Boolean.valueOf(result);
    }

    /**
     * @return Add script include setting as boolean
     */
    public Boolean isAddScriptInclude() {
        String result = getInitParameter("addScriptInclude");

        if (result == null || !(result.equalsIgnoreCase("true") || result.equalsIgnoreCase("false"))) {
            return null;
        }

        return Boolean.valueOf(result);
    }

    /**
     * @return Auto-uppercase code input setting as boolean
     */
    public Boolean isAutoUppercaseInput() {
        String result = getInitParameter("autoUppercaseInput");

        if (result == null || !(result.equalsIgnoreCase("true") || result.equalsIgnoreCase("false"))) {
            return null;
        }

        return Boolean.valueOf(result);
    }

    /**
     * @return Auto-focus CAPTCHA test field setting as boolean
     */
    public Boolean isAutoFocusInput() {
        String result = getInitParameter("autoFocusInput");

        if (result == null || !(result.equalsIgnoreCase("true") || result.equalsIgnoreCase("false"))) {
            return null;
        }

        return Boolean.valueOf(result);
    }

    /**
     * @return Auto-clear CAPTCHA test field setting as boolean
     */
    public Boolean isAutoClearInput() {
        String result = getInitParameter("autoClearInput");

        if (result == null || !(result.equalsIgnoreCase("true") || result.equalsIgnoreCase("false"))) {
            return null;
        }

        return Boolean.valueOf(result);
    }

    /**
     * @return Auto-reload expired CAPTCHAs setting as boolean
     */
    public Boolean isAutoReloadExpiredCaptchas() {
        String result = getInitParameter("autoReloadExpiredCaptchas");

        if (result == null || !(result.equalsIgnoreCase("true") || result.equalsIgnoreCase("false"))) {
            return null;
        }

        return Boolean.valueOf(result);
    }

    /**
     * @return Auto-reload timeout setting as int
     */
    public int getAutoReloadTimeout() throws Exception {
        return Integer.parseInt(getInitParameter("autoReloadTimeout"));
    }

    /**
     * @return Sound start delay setting as int
     */
    public int getSoundStartDelay() throws Exception {
        return Integer.parseInt(getInitParameter("soundStartDelay"));
    }

    /**
     * @return Remote script enabled/disabled setting as boolean
     */
    public Boolean isRemoteScriptEnabled() {
        String result = getInitParameter("remoteScriptEnabled");

        if (result == null || !(result.equalsIgnoreCase("true") || result.equalsIgnoreCase("false"))) {
            return null;
        }

        return Boolean.valueOf(result);
    }

    /**
     * @return JavaScript required enabled/disabled setting as boolean
     */
    public Boolean isJavaScriptRequired() {
        String result = getInitParameter("javaScriptRequired");

        if (result == null || !(result.equalsIgnoreCase("true") || result.equalsIgnoreCase("false"))) {
            return null;
        }

        return Boolean.valueOf(result);
    }

    /**
     * @return Request repeats limit setting as int from 1-100
     */
    public int getRequestFilterRepeatedRequestsAllowed() throws Exception {
        int result = Integer.parseInt(getInitParameter("requestFilterRepeatedRequestsAllowed"));

        // Make sure the number of repeated requests is between 1 and 100
        if (result < 1 || result > 100) {
            // Bare exception carries no message; callers can only tell that the setting is
            // unusable.
            throw new Exception();
        }

        return result;
    }

    /**
     * @return Error loggings enabled setting as boolean
     */
    public Boolean isErrorLoggingEnabled() {
        String result = getInitParameter("errorLoggingEnabled");

        if (result == null || !(result.equalsIgnoreCase("true") || result.equalsIgnoreCase("false"))) {
            return null;
        }

        return Boolean.valueOf(result);
    }

    /**
     * @return Servlet request path which forwards to BotDetect handler setting as string
     */
    public String getServletRequestPath() {
        return getInitParameter("servletRequestPath");
    }
}
