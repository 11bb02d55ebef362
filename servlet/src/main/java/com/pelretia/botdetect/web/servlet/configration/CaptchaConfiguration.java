/*
 * Resolves each captcha setting for a servlet web application by reading raw values through a
 * BotDetectConfigurationParameter built from the ServletContext. Missing, unparseable or
 * out-of-range values fall back to CaptchaDefaults constants or fixed literals. Most getters
 * follow one pattern: start from a default, ask the provider, and replace the default only when
 * the provider's value is non-null, non-empty or, for some settings, parses and lies within a
 * range, swallowing exceptions so bad configuration does not reach callers. This class caches
 * nothing, so every call reads the provider again. Only isAutoReloadExpiredCaptchas combines two
 * settings, and the context is used directly only to resolve the application's real path.
 */
package com.pelretia.botdetect.web.servlet.configration;

import com.pelretia.botdetect.CaptchaRandomization;
import com.pelretia.botdetect.CodeStyle;
import com.pelretia.botdetect.HelpLinkMode;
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

/**
 * Other code reads these settings through the ICaptchaConfiguration interface, so every getter
 * here returns a usable value instead of reporting configuration errors.
 */
public class CaptchaConfiguration implements ICaptchaConfiguration {
    /**
     * Kept only for getRealPath; all other settings go through the provider.
     */
    private ServletContext context;
    /**
     * Assigned once in the constructor; each getter still checks it for null and returns its
     * default when it is null.
     */
    private BotDetectConfigurationParameter configurationProvider;

    public CaptchaConfiguration(ServletContext context) {
        this.context = context;
        // The provider is built from the same context, so it and getRealPath read the same web
        // application.
        this.configurationProvider = new BotDetectConfigurationParameter(context);
    }

    /**
     * Accepts a single number or a "lo-hi" range. For example "5" gives 5, "20" gives the default
     * because only 1 to 15 is accepted, and "4-6" asks CaptchaRandomization for a length between 4
     * and 6, so repeated calls can return different lengths. Range bounds are not checked against
     * 1 to 15.
     */
    public Integer getCodeLength() {
        Integer result = CaptchaDefaults.CODE_LENGTH;
        if (configurationProvider != null) {
            String codeLengthString = configurationProvider.getCodeLengthString();
            if (StringHelper.hasValue(codeLengthString)) {
                // Any dash sends the value to the range branch, so a negative number such as "-3"
                // is never read as a fixed length.
                if (!codeLengthString.contains("-")) {
                    try {
                        Integer converted = Integer.valueOf(codeLengthString);
                        if (converted >= 1 && converted <= 15) {
                            result = converted;
                        }
                    } catch (Exception ignored) {
                    }
                }
                else {
                    // String.split drops trailing empty strings, so "5-" becomes one element and
                    // keeps the default, while "-5" yields an empty first bound whose parse fails
                    // and is swallowed.
                    String[] lengthBounds = codeLengthString.split("-");
                    if (lengthBounds.length > 1) {
                        try {
                            Integer lo = Integer.valueOf(lengthBounds[0]);
                            Integer hi = Integer.valueOf(lengthBounds[1]);
                            // Equal bounds such as "6-6" are accepted, while reversed bounds such
                            // as "6-4" keep the default.
                            if (hi >= lo) {
                                result = CaptchaRandomization.getRandomCodeLength(lo, hi);
                            }
                        } catch (Exception ignored) {
                        }
                    }
                }
            }
        }

        return result;
    }

    /**
     * CodeStyle.parseString returning null for an unrecognized name leaves the default in place.
     */
    public CodeStyle getCodeStyle() {
        CodeStyle result = CaptchaDefaults.CODE_STYLE;
        if (configurationProvider != null) {
            String codeStyleString = configurationProvider.getCodeStyleString();
            if (StringHelper.hasValue(codeStyleString)) {
                CodeStyle converted = CodeStyle.parseString(codeStyleString);
                if (converted != null) {
                    result = converted;
                }
            }
        }
        return result;
    }
    
    /**
     * With nothing configured the caller gets a new empty list. Otherwise the list from parseCsv
     * is returned as it is.
     */
    public List<String> getDisallowedCodeSubstrings() {
        List<String> result = new ArrayList<String>();
        if (configurationProvider != null) {
            String disallowedCodeSubstringsString = configurationProvider.getDisallowedCodeSubstringsString();
            if (StringHelper.hasValue(disallowedCodeSubstringsString)) {
                result = StringHelper.parseCsv(disallowedCodeSubstringsString);
            }
        }

        return result;
    }

    /**
     * The default is 1200. A configured value is used only within 30 to 7200 inclusive, so 10
     * gives 1200 and 3600 is kept. An exception from the provider also keeps 1200.
     */
    public int getCodeTimeout() {
        int result = 1200;
        if (configurationProvider != null) {
            try {
                int converted = configurationProvider.getCodeTimeout();
                if (converted >= 30 && converted <= 2 * 60 * 60) {
                    result = converted;
                }
            } catch (Exception ignored) {
            }
        }

        return result;
    }

    public boolean isTestModeEnabled() {
        boolean result = false;
        if (configurationProvider != null) {
            // The provider is still read here, and an exception from that read is not caught,
            // unlike the numeric getters.
            Boolean converted = configurationProvider.isTestModeEnabled();
            if (converted != null) {
                converted.booleanValue();
            }
            // the configured value is ignored; test mode always stays disabled
            result = false;
        }

        return result;
    }

    /**
     * An empty result means no image style is configured. A string that parses to an empty list
     * also yields a fresh empty list rather than the parser's list.
     */
    public List<ImageStyle> getImageStyle() {
        List<ImageStyle> result = new ArrayList<ImageStyle>();
        if (configurationProvider != null) {
            String imageStyleString = configurationProvider.getImageStyleString();
            if (StringHelper.hasValue(imageStyleString)) {
                List<ImageStyle> converted = ImageStyle.parseCommaDelimitedString(imageStyleString);
                if (!converted.isEmpty()) {
                    result = converted;
                }
            }
        }

        return result;
    }

    /**
     * Width and height are read and range-checked separately against
     * CaptchaDefaults.MIN_IMAGE_SIZE and MAX_IMAGE_SIZE. An out-of-range width keeps 250 while a
     * valid height is still applied, so the two dimensions can come from different sources.
     */
    public ImageSize getImageSize() {
        int width = 250;
        int height = 50;
        if (configurationProvider != null) {
            try {
                int converted = configurationProvider.getImageWidth();
                if (CaptchaDefaults.MIN_IMAGE_SIZE.getWidth() <= converted && CaptchaDefaults.MAX_IMAGE_SIZE.getWidth() >= converted) {
                    width = converted;
                }
            } catch (Exception ignored) {
            }

            // A separate try block means a failed width read does not stop the height from being
            // read.
            try {
                int converted = configurationProvider.getImageHeight();
                if (CaptchaDefaults.MIN_IMAGE_SIZE.getHeight() <= converted && CaptchaDefaults.MAX_IMAGE_SIZE.getHeight() >= converted) {
                    height = converted;
                }
            } catch (Exception ignored) {
            }
        }

        return new ImageSize(width, height);
    }

    /**
     * The provider already returns the enum, so null is the only case that keeps the default.
     */
    public ImageFormat getImageFormat() {
        ImageFormat result = CaptchaDefaults.IMAGE_FORMAT;
        if (configurationProvider != null) {
            ImageFormat converted = configurationProvider.getImageFormat();
            if (converted != null) {
                result = converted;
            }
        }

        return result;
    }

    /**
     * There is no emptiness check. Color.decode throws on null or malformed text such as "dark",
     * and the catch keeps CUSTOM_DARK_COLOR. Decimal, "#RRGGBB" and "0x" hex strings are accepted.
     */
    public Color getCustomDarkColor() {
        Color result = CaptchaDefaults.CUSTOM_DARK_COLOR;
        if (configurationProvider != null) {
            String customDarkColorString = configurationProvider.getCustomDarkColor();
            try {
                result = Color.decode(customDarkColorString);
            } catch (Exception ignored) {
            }
        }

        return result;
    }

    /**
     * Follows the same decode-or-keep-default rule as the dark color, with CUSTOM_LIGHT_COLOR as
     * the fallback.
     */
    public Color getCustomLightColor() {
        Color result = CaptchaDefaults.CUSTOM_LIGHT_COLOR;
        if (configurationProvider != null) {
            String customLightColorString = configurationProvider.getCustomLightColor();
            try {
                result = Color.decode(customLightColorString);
            } catch (Exception ignored) {
            }
        }
        return result;
    }

    /**
     * Parsed like getImageStyle, so an unparseable or empty string gives an empty list.
     */
    public List<ImageStyle> getDisabledImageStyles() {
        List<ImageStyle> result = new ArrayList<ImageStyle>();
        if (configurationProvider != null) {
            String disabledImageStylesString = configurationProvider.getDisabledImageStylesString();
            if (StringHelper.hasValue(disabledImageStylesString)) {
                List<ImageStyle> converted = ImageStyle.parseCommaDelimitedString(disabledImageStylesString);
                if (!converted.isEmpty()) {
                    result = converted;
                }
            }
        }

        return result;
    }

    /**
     * Defaults to true. A Boolean from the provider is unboxed only after the null check, so an
     * unset value cannot raise an unboxing exception.
     */
    public boolean isSoundEnabled() {
        boolean result = true;
        if (configurationProvider != null) {
            Boolean converted = configurationProvider.isSoundEnabled();
            if (converted != null) {
                result = converted;
            }
        }

        return result;
    }

    /**
     * Parsed by SoundStyle.parseCommaDelimitedString. An empty parse result falls back to a fresh
     * empty list.
     */
    public List<SoundStyle> getSoundStyle() {
        List<SoundStyle> result = new ArrayList<SoundStyle>();
        if (configurationProvider != null) {
            String soundStyleString = configurationProvider.getSoundStyleString();
            if (StringHelper.hasValue(soundStyleString)) {
                List<SoundStyle> converted = SoundStyle.parseCommaDelimitedString(soundStyleString);
                if (!converted.isEmpty()) {
                    result = converted;
                }
            }
        }

        return result;
    }

    /**
     * Null from the provider keeps CaptchaDefaults.SOUND_FORMAT.
     */
    public SoundFormat getSoundFormat() {
        SoundFormat result = CaptchaDefaults.SOUND_FORMAT;
        if (configurationProvider != null) {
            SoundFormat converted = configurationProvider.getSoundFormat();
            if (converted != null) {
                result = converted;
            }
        }

        return result;
    }

    /**
     * Null from the provider keeps CaptchaDefaults.SOUND_REGENERATION_MODE.
     */
    public SoundRegenerationMode getSoundRegenerationMode() {
        SoundRegenerationMode result = CaptchaDefaults.SOUND_REGENERATION_MODE;
        if (configurationProvider != null) {
            SoundRegenerationMode converted = configurationProvider.getSoundRegenerationMode();
            if (converted != null) {
                result = converted;
            }
        }

        return result;
    }

    /**
     * The configured folder string is returned unchanged; nothing here checks that it exists.
     */
    public String getSoundPackagesFolder() {
        String result = CaptchaDefaults.SOUND_PACKAGES_FOLDER;
        if (configurationProvider != null) {
            String soundPackagesFolderString = configurationProvider.getSoundPackagesFolder();
            if (StringHelper.hasValue(soundPackagesFolderString)) {
                result = soundPackagesFolderString;
            }
        }

        return result;
    }

    /**
     * Defaults to true and follows the same null-checked unboxing as isSoundEnabled.
     */
    public boolean isWarnAboutMissingSoundPackages() {
        boolean result = true;
        if (configurationProvider != null) {
            Boolean converted = configurationProvider.isWarnAboutMissingSoundPackages();
            if (converted != null) {
                result = converted;
            }
        }
        return result;
    }

    /**
     * Parsed like getSoundStyle; an empty or unparseable value gives an empty list.
     */
    public List<SoundStyle> getDisabledSoundStyles() {
        List<SoundStyle> result = new ArrayList<SoundStyle>();
        if (configurationProvider != null) {
            String disabledSoundStylesString = configurationProvider.getDisabledSoundStylesString();
            if (StringHelper.hasValue(disabledSoundStylesString)) {
                List<SoundStyle> converted = SoundStyle.parseCommaDelimitedString(disabledSoundStylesString);
                if (!converted.isEmpty()) {
                    result = converted;
                }
            }
        }

        return result;
    }

    /**
     * Any non-empty string is returned without checking that it names a supported locale; only an
     * empty or missing value gives "en-US".
     */
    public String getLocale() {
        String result = "en-US";
        if (configurationProvider != null) {
            String converted = configurationProvider.getLocale();
            if (StringHelper.hasValue(converted)) {
                result = converted;
            }
        }

        return result;
    }

    /**
     * The fallback text comes from CaptchaDefaults.LOCALIZATION, and the same holds for the sound
     * and reload tooltips and the help link URL.
     */
    public String getImageTooltip() {
        String result = CaptchaDefaults.LOCALIZATION.getImageTooltip();
        if (configurationProvider != null) {
            String converted = configurationProvider.getImageTooltip();
            if (StringHelper.hasValue(converted)) {
                result = converted;
            }
        }

        return result;
    }

    public String getSoundTooltip() {
        String result = CaptchaDefaults.LOCALIZATION.getSoundTooltip();
        if (configurationProvider != null) {
            String converted = configurationProvider.getSoundTooltip();
            if (StringHelper.hasValue(converted)) {
                result = converted;
            }
        }

        return result;
    }

    public String getReloadTooltip() {
        String result = CaptchaDefaults.LOCALIZATION.getReloadTooltip();
        if (configurationProvider != null) {
            String converted = configurationProvider.getReloadTooltip();
            if (StringHelper.hasValue(converted)) {
                result = converted;
            }
        }

        return result;
    }

    /**
     * Unlike the neighbouring text getters this one has no default, so callers receive null when
     * no text is configured.
     */
    public String getHelpLinkText() {
        String result = null;
        if (configurationProvider != null) {
            String converted = configurationProvider.getHelpLinkText();
            if (StringHelper.hasValue(converted)) {
                result = converted;
            }
        }

        return result;
    }

    public String getHelpLinkUrl() {
        String result = CaptchaDefaults.LOCALIZATION.getHelpLinkUrl();
        if (configurationProvider != null) {
            String converted = configurationProvider.getHelpLinkUrl();
            if (StringHelper.hasValue(converted)) {
                result = converted;
            }
        }

        return result;
    }

    /**
     * isAutoReloadExpiredCaptchas also calls this, so disabling reload turns off automatic
     * reloading too.
     */
    public boolean isReloadEnabled() {
        boolean result = true;
        if (configurationProvider != null) {
            Boolean converted = configurationProvider.isReloadEnabled();
            if (converted != null) {
                result = converted;
            }
        }

        return result;
    }

    /**
     * Returns a boxed Boolean, so the provider's non-null value is passed through without
     * unboxing.
     */
    public Boolean isUseSmallIcons() {
        Boolean result = CaptchaDefaults.USE_SMALL_ICONS;
        if (configurationProvider != null) {
            Boolean converted = configurationProvider.isUseSmallIcons();
            if (converted != null) {
                result = converted;
            }
        }
        return result;
    }

    public Boolean isUseHorizontalIcons() {
        Boolean result = CaptchaDefaults.USE_HORIZONTAL_ICONS;
        if (configurationProvider != null) {
            Boolean converted = configurationProvider.isUseHorizontalIcons();
            if (converted != null) {
                result = converted;
            }
        }
        return result;
    }

    public String getSoundIconUrl() {
        String result = CaptchaDefaults.SOUND_ICON_URL;
        if (configurationProvider != null) {
            String converted = configurationProvider.getSoundIconUrl();
            if (StringHelper.hasValue(converted)) {
                result = converted;
            }
        }

        return result;
    }

    public String getReloadIconUrl() {
        String result = CaptchaDefaults.RELOAD_ICON_URL;
        if (configurationProvider != null) {
            String converted = configurationProvider.getReloadIconUrl();
            if (StringHelper.hasValue(converted)) {
                result = converted;
            }
        }

        return result;
    }

    /**
     * No range check is applied; only an exception from the provider keeps ICONS_DIV_WIDTH.
     */
    public Integer getIconsDivWidth() {
        Integer result = CaptchaDefaults.ICONS_DIV_WIDTH;
        if (configurationProvider != null) {
            try {
                result = configurationProvider.getIconsDivWidth();
            } catch (Exception ignored) {
            }
        }
        return result;
    }

    public boolean isHelpLinkEnabled() {
        boolean result = true;
        if (configurationProvider != null) {
            // As with test mode, the provider is read and any exception from it propagates, but
            // its value does not change the result.
            Boolean converted = configurationProvider.isHelpLinkEnabled();
            if (converted != null) {
                converted.booleanValue();
            }
            // the configured value is ignored; the help link always stays enabled
            result = true;
        }

        return result;
    }

    /**
     * Null from the provider keeps CaptchaDefaults.HELP_LINK_MODE.
     */
    public HelpLinkMode getHelpLinkMode() {
        HelpLinkMode result = CaptchaDefaults.HELP_LINK_MODE;
        if (configurationProvider != null) {
            HelpLinkMode converted = configurationProvider.getHelpLinkMode();
            if (converted != null) {
                result = converted;
            }
        }

        return result;
    }

    /**
     * The empty-string default means callers never receive null from this getter or from
     * getAdditionalInlineCss.
     */
    public String getAdditionalCssClasses() {
        String result = "";
        if (configurationProvider != null) {
            String converted = configurationProvider.getAdditionalCssClasses();
            if (StringHelper.hasValue(converted)) {
                result = converted;
            }
        }

        return result;
    }

    public String getAdditionalInlineCss() {
        String result = "";
        if (configurationProvider != null) {
            String converted = configurationProvider.getAdditionalInlineCss();
            if (StringHelper.hasValue(converted)) {
                result = converted;
            }
        }

        return result;
    }

    /**
     * Defaults to true, as do the script-include and init-script flags below; only a non-null
     * provider value changes them.
     */
    public boolean isAddCssInclude() {
        boolean result = true;
        if (configurationProvider != null) {
            Boolean converted = configurationProvider.isAddCssInclude();
            if (converted != null) {
                result = converted;
            }
        }

        return result;
    }

    public boolean isAddScriptInclude() {
        boolean result = true;
        if (configurationProvider != null) {
            Boolean converted = configurationProvider.isAddScriptInclude();
            if (converted != null) {
                result = converted;
            }
        }

        return result;
    }

    public boolean isAddInitScript() {
        boolean result = true;
        if (configurationProvider != null) {
            Boolean converted = configurationProvider.isAddInitScript();
            if (converted != null) {
                result = converted;
            }
        }

        return result;
    }

    /**
     * Defaults to true, as do the auto-focus and auto-clear flags that follow.
     */
    public boolean isAutoUppercaseInput() {
        boolean result = true;
        if (configurationProvider != null) {
            Boolean converted = configurationProvider.isAutoUppercaseInput();
            if (converted != null) {
                result = converted;
            }
        }

        return result;
    }

    public boolean isAutoFocusInput() {
        boolean result = true;
        if (configurationProvider != null) {
            Boolean converted = configurationProvider.isAutoFocusInput();
            if (converted != null) {
                result = converted;
            }
        }

        return result;
    }

    public boolean isAutoClearInput() {
        boolean result = true;
        if (configurationProvider != null) {
            Boolean converted = configurationProvider.isAutoClearInput();
            if (converted != null) {
                result = converted;
            }
        }

        return result;
    }

    public boolean isAutoReloadExpiredCaptchas() {
        boolean result = true;
        if (configurationProvider != null) {
            Boolean converted = configurationProvider.isAutoReloadExpiredCaptchas();
            if (converted != null) {
                result = converted;
            }
        }
        // Both settings must be true. For example, reload disabled with auto-reload enabled gives
        // false. This reads the provider a second time through isReloadEnabled.
        return isReloadEnabled() && result;
    }

    /**
     * The default is 7200. Any integer the provider returns is used without a range check,
     * including zero or negative values; only an exception keeps the default.
     */
    public int getAutoReloadTimeout() {
        int result = 2 * 60 * 60;
        if (configurationProvider != null) {
            try {
                int converted = configurationProvider.getAutoReloadTimeout();
                result = converted;
            } catch (Exception ignored) {
            }
        }

        return result;
    }

    /**
     * Defaults to 0. Like the auto-reload timeout, the provider's value is used without a range
     * check.
     */
    public int getSoundStartDelay() {
        int result = 0;
        if (configurationProvider != null) {
            try {
                int converted = configurationProvider.getSoundStartDelay();
                result = converted;
            } catch (Exception ignored) {
            }
        }

        return result;
    }

    /**
     * Defaults to true and changes only when the provider returns a non-null Boolean.
     */
    public boolean isRemoteScriptEnabled() {
        boolean result = true;
        if (configurationProvider != null) {
            Boolean converted = configurationProvider.isRemoteScriptEnabled();
            if (converted != null) {
                result = converted;
            }
        }

        return result;
    }

    /**
     * Under the Servlet API, ServletContext.getRealPath returns null when the container cannot map
     * the path to the file system, for example when the application runs from an unexpanded
     * archive.
     */
    public String getRealPath(){
        return this.context.getRealPath("");
    }
}
