/*
 * Resolves every captcha setting for one HTTP request by reading optional sections from a file
 * configuration and falling back to built-in defaults. The constructor fetches all sections once,
 * picking the style section by the resolved style name, and every getter afterwards only reads
 * those stored sections. Most getters follow the same path: check the section for null, read the
 * raw value, parse or range-check it, and keep the default when the value is missing, empty,
 * invalid or throws. The stored request supplies the context path, the server name and the
 * deployment's real path. getPersistenceProvider hands this same object to a factory, so the
 * Redis, memcached and HSQLDB getters feed the chosen provider from the same sections.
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
import com.pelretia.botdetect.configuration.ISimpleCaptchaConfiguration;
import com.pelretia.botdetect.configuration.SimpleCaptchaFileConfiguration;
import com.pelretia.botdetect.configuration.sections.SimpleBaseUrlSection;
import com.pelretia.botdetect.configuration.sections.SimpleCaptchaEndpointSection;
import com.pelretia.botdetect.configuration.sections.SimpleCaptchaPersistenceSection;
import com.pelretia.botdetect.configuration.sections.SimpleCaptchaStyleSection;
import com.pelretia.botdetect.configuration.sections.SimpleCodeTimeoutSection;
import com.pelretia.botdetect.configuration.sections.SimpleDisabledImageStylesSection;
import com.pelretia.botdetect.configuration.sections.SimpleDisabledSoundStylesSection;
import com.pelretia.botdetect.configuration.sections.SimpleErrorLoggingEnabledSection;
import com.pelretia.botdetect.configuration.sections.SimpleHttpHeadersSection;
import com.pelretia.botdetect.configuration.sections.SimpleJavaScriptRequiredSection;
import com.pelretia.botdetect.configuration.sections.SimpleRequestFilterRepeatedRequestsAllowedSection;
import com.pelretia.botdetect.configuration.sections.SimpleServletRequestPathSection;
import com.pelretia.botdetect.configuration.sections.SimpleSoundPackagesFolderSection;
import com.pelretia.botdetect.configuration.sections.SimpleTestModeEnabledSection;
import com.pelretia.botdetect.configuration.sections.SimpleWarnAboutMissingSoundPackagesSection;
import com.pelretia.botdetect.configuration.sections.SimpleYourAppBackendHostNameSection;
import com.pelretia.botdetect.configuration.sections.models.SimpleCaptchaResourceSectionData;
import com.pelretia.botdetect.persistence.ISimplePersistenceProvider;
import com.pelretia.botdetect.internal.infrastructure.text.StringHelper;
import com.pelretia.botdetect.internal.support.SimpleCaptchaDefaults;
import com.pelretia.botdetect.web.servlet.persistence.SimplePersistenceProviderFactory;
import com.pelretia.botdetect.persistence.SimplePersistenceProviderType;
import com.pelretia.botdetect.persistence.providers.redis.RedisDefaults;
import com.pelretia.botdetect.web.servlet.HttpHelper;

import java.awt.Color;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

/**
 * Fields are assigned only in the constructor, so a resolved configuration reflects the file
 * configuration and style as they were when it was built.
 */
public class SimpleCaptchaConfiguration implements ISimpleCaptchaConfiguration {
	/**
	 * May be null; getServletRequestPath and getRealPath check it before use, while
	 * getAccessControlAllowOriginHeaderValue passes it straight to HttpHelper.
	 */
	private final HttpServletRequest httpRequest;
	
	/**
	 * Holds the per-style settings selected by name, while the other sections are shared by all
	 * styles; all style getters treat null here as "use the defaults".
	 */
	private SimpleCaptchaStyleSection captchaStyleSection;
	private SimpleCaptchaPersistenceSection captchaPersistenceSection;
	private SimpleCaptchaEndpointSection captchaEndpointSection; 
	private SimpleRequestFilterRepeatedRequestsAllowedSection requestFilterRepeatedRequestsAllowedSection;
	private SimpleWarnAboutMissingSoundPackagesSection warnAboutMissingSoundPackagesSection;
	private SimpleSoundPackagesFolderSection soundPackagesFolderSection;
	private SimpleTestModeEnabledSection testModeEnabledSection;
	private SimpleDisabledSoundStylesSection disabledSoundStylesSection;
	private SimpleDisabledImageStylesSection disabledImageStylesSection;
	private SimpleServletRequestPathSection servletRequestPathSection;
	private SimpleCodeTimeoutSection codeTimeoutSection;
	private SimpleBaseUrlSection baseUrlSection;
	private SimpleYourAppBackendHostNameSection yourAppBackendHostNameSection;
	private SimpleJavaScriptRequiredSection javaScriptRequiredSection;
	private SimpleErrorLoggingEnabledSection errorLoggingEnabledSection;

	public SimpleCaptchaConfiguration(
			final HttpServletRequest httpRequest,
			final SimpleCaptchaFileConfiguration fileConfiguration,
			final String resolvedStyleName) {
		
		// Every section starts as null so that, when no file configuration is given, each getter
		// skips its section and returns its built-in default.
		this.captchaStyleSection = null;
		this.captchaPersistenceSection = null;
		this.captchaEndpointSection = null; 
		this.requestFilterRepeatedRequestsAllowedSection = null;
		this.warnAboutMissingSoundPackagesSection = null;
		this.soundPackagesFolderSection = null;
		this.testModeEnabledSection = null;
		this.disabledSoundStylesSection = null;
		this.disabledImageStylesSection = null;
		this.servletRequestPathSection = null;
		this.codeTimeoutSection = null;
		this.baseUrlSection = null;
		this.yourAppBackendHostNameSection = null;
		this.javaScriptRequiredSection = null;
		this.errorLoggingEnabledSection = null;
		
		// store http request
		this.httpRequest = httpRequest;

		// get captcha-related sections
		if (fileConfiguration != null) {
			// Only this lookup depends on resolvedStyleName; every other section comes from the
			// file configuration regardless of which style is active.
			this.captchaStyleSection = fileConfiguration.getCaptchaStyleSectionByName(resolvedStyleName);
			this.captchaPersistenceSection = fileConfiguration.getCaptchaPersistenceSection();
			this.captchaEndpointSection = fileConfiguration.getCaptchaEndpointSection();
			this.requestFilterRepeatedRequestsAllowedSection = fileConfiguration.getRequestFilterRepeatedRequestsAllowedSection();
			this.servletRequestPathSection = fileConfiguration.getServletRequestPathSection();
			this.codeTimeoutSection = fileConfiguration.getCodeTimeoutSection();
			this.baseUrlSection = fileConfiguration.getBaseUrlSection();
			this.yourAppBackendHostNameSection = fileConfiguration.getYourAppBackendHostNameSection();
			this.javaScriptRequiredSection = fileConfiguration.getJavaScriptRequiredSection();
			
			this.warnAboutMissingSoundPackagesSection = fileConfiguration.getWarnAboutMissingSoundPackagesSection();
			this.soundPackagesFolderSection = fileConfiguration.getSoundPackagesFolderSection();
			
			//test mode
			this.testModeEnabledSection = fileConfiguration.getTestModeEnabledSection();
			this.disabledImageStylesSection = fileConfiguration.getDisabledImageStylesSection();
			this.disabledSoundStylesSection = fileConfiguration.getDisabledSoundStylesSection();
			this.errorLoggingEnabledSection = fileConfiguration.getErrorLoggingEnabledSection();
		}		
	}
	
	// Captcha config
	
    @Override
    public String getUserInputID() {
		// Unlike most getters there is no default here: the result stays null unless the style
		// section holds a non-empty ID.
		String userInputIdValue = null;
		
    	if (captchaStyleSection != null) {
    		String userInputID = captchaStyleSection.getUserInputID();
    		if (StringHelper.hasValue(userInputID)) {
    			userInputIdValue = userInputID;
    		}
    	}

    	return userInputIdValue;
    }

    public Integer getCodeLength() {
    	// The default stays in place whenever the configured text is missing, unparsable, out of
    	// range or an inverted range.
    	Integer codeLengthValue = SimpleCaptchaDefaults.CODE_LENGTH;
    	
    	if (captchaStyleSection != null) {
    		String codeLengthString = captchaStyleSection.getCodeLengthString();

	        if (StringHelper.hasValue(codeLengthString)) {
	        	// A value without a hyphen is read as one fixed length: "5" gives 5, "20" fails
	        	// the 1..15 check and "abc" throws NumberFormatException, and both of those keep
	        	// the default.
	        	if (!codeLengthString.contains("-")) {
		            //Single integer value
		            try {
		            	Integer codeLength = Integer.valueOf(codeLengthString);
		            	
		            	// Accept values from 1 to 15
		            	if (codeLength >= 1 && codeLength <= 15) {
		            		codeLengthValue = codeLength;
		            	}
		            } catch (Exception e)
		            {
		            	// The value is already configured
		            }
	        	} else {
	        		// Array with a range of two values, like 4-6
		            // -> random Captcha code length
	        		String[] codeLengthStringArray = codeLengthString.split("-");
	        		
	        		if (codeLengthStringArray.length > 1) {
	        			try {
	        				// Only the first two parts are read, so "4-6-9" is handled like "4-6";
	        				// a non-numeric part throws and the catch keeps the default.
	        				Integer min = Integer.valueOf(codeLengthStringArray[0]);
	        				Integer max = Integer.valueOf(codeLengthStringArray[1]);
		        			
		        			// When values are configured weirdly, we go with the default one
	        		        if (max >= min) {
	        			        // The parsed bounds go to CaptchaRandomization as given, for
	        			        // example "4-6" passes min 4 and max 6; these bounds are not put
	        			        // through the 1..15 check used for a single value.
	        			        codeLengthValue = CaptchaRandomization.getRandomCodeLength(min, max);
	        		        }
	        			} catch (Exception e) {
	        				// The value is already configured
	        			}
	        		}
	        	}
	        }
    	}
      
        return codeLengthValue;
    }

    public CodeStyle getCodeStyle() {
    	CodeStyle codeStyleValue = SimpleCaptchaDefaults.CODE_STYLE;
    	
    	if (captchaStyleSection != null) {
    		String codeStyleString = captchaStyleSection.getCodeStyleString();
    		
    		if (StringHelper.hasValue(codeStyleString)) {
    			// A name that parseString does not recognise comes back as null, which leaves the
    			// default style in place.
    			CodeStyle codeStyle = CodeStyle.parseString(codeStyleString);
    			
    			if (codeStyle != null) {
    				codeStyleValue = codeStyle;
    			}
    		}		
    	}

    	return codeStyleValue;    	
    }

    public List<String> getDisallowedCodeSubstrings() {
    	// With no section or an empty value the caller gets a new empty list, never null.
    	List<String> csvValues = new ArrayList<String>();
    	
    	if (captchaStyleSection != null) {
    		String disallowedCodeSubstringsString = captchaStyleSection.getDisallowedCodeSubstringsString();
    		
    		if (StringHelper.hasValue(disallowedCodeSubstringsString)) {
    			// The comma-separated text is split by StringHelper.parseCsv, and its list
    			// replaces the empty one as returned.
    			csvValues = StringHelper.parseCsv(disallowedCodeSubstringsString);
    		}		
    	}

    	return csvValues;
    }

    public List<ImageStyle> getImageStyle() {
    	// There is no default style here: when nothing parses, an empty list is returned and the
    	// caller decides the fallback.
    	List<ImageStyle> imageStyleValue = new ArrayList<ImageStyle>();
    	
    	if (captchaStyleSection != null) {
    		String imageStyleString = captchaStyleSection.getImageStyleString();
    		
    		if (StringHelper.hasValue(imageStyleString)) {
    			List<ImageStyle> imageStyle = ImageStyle.parseCommaDelimitedString(imageStyleString);
    			
    			// A string that parses to no known styles is treated like an unset value, so the
    			// result is still the fresh empty list.
    			if (!imageStyle.isEmpty()) {
    				imageStyleValue = imageStyle;
    			}
    		}
    	}

    	return imageStyleValue;    	
    }

    public ImageSize getImageSize() {
    	// Falls back to 250 by 50, and width and height are validated independently, so a valid
    	// width with an out-of-range height yields the configured width with height 50.
    	int imageWidth = 250, imageHeight = 50;
    	
    	if (captchaStyleSection != null) {
    		ImageSize minSize = SimpleCaptchaDefaults.MIN_IMAGE_SIZE;
    		ImageSize maxSize = SimpleCaptchaDefaults.MAX_IMAGE_SIZE;
    		
            try {    			
    			// Any exception while reading the width is swallowed and keeps the current value,
    			// which is the default at this point.
    			int width = captchaStyleSection.getImageWidth();
    			
    			// Bounds are inclusive on both ends, so a width exactly equal to MIN_IMAGE_SIZE or
    			// MAX_IMAGE_SIZE width is accepted.
    			if (minSize.getWidth() <= width &&
    				maxSize.getWidth() >= width) {
    				imageWidth = width;
    			}
            } catch (Exception e) {
            	// Value is already configured
            }

            try {    			
    			// Read in its own try block so that a failing height does not discard a width that
    			// was already accepted.
    			int height = captchaStyleSection.getImageHeight();
    			
    			if (minSize.getHeight() <= height &&
    				maxSize.getHeight() >= height) {
    				imageHeight = height;
    			}
            } catch (Exception e) {
            	// Value is already configured
            }    		    		
    	}
    	
    	return new ImageSize(imageWidth, imageHeight);
    }

    public ImageFormat getImageFormat() {
    	ImageFormat imageFormatValue = SimpleCaptchaDefaults.IMAGE_FORMAT;
    	
    	if (captchaStyleSection != null) {
    		// The style section supplies an already parsed format, so null is the only "not set"
    		// case checked here.
    		ImageFormat imageFormat = captchaStyleSection.getImageFormat();
    		
    		if (imageFormat != null) {
    			imageFormatValue = imageFormat;
    		}
    	}

    	return imageFormatValue;    	
    }

	@Override
	public ImageColorMode getImageColorMode() {
    	ImageColorMode imageColorModeValue = SimpleCaptchaDefaults.IMAGE_COLOR_MODE;
    	
    	if (captchaStyleSection != null) {
    		ImageColorMode imageColorMode = captchaStyleSection.getImageColorMode();
    		
    		if (imageColorMode != null) {
    			imageColorModeValue = imageColorMode;
    		}
    	}

    	return imageColorModeValue;    	
	}

    public Color getCustomDarkColor() {
    	Color colorValue = SimpleCaptchaDefaults.CUSTOM_DARK_COLOR;
    	
    	if (captchaStyleSection != null) {
    		// No hasValue check precedes decoding: a null value makes Color.decode throw, and the
    		// catch keeps the default just like a malformed value does.
    		String customDarkColor = captchaStyleSection.getCustomDarkColor();

    		try {
    			// Color.decode parses the text as an integer in RGB form, for example "#336699"
    			// gives red 0x33, green 0x66 and blue 0x99.
    			colorValue = Color.decode(customDarkColor);
    		} catch (Exception e) {
    			// Keep the default color
    		}
    	}

    	return colorValue;    	
    }

    public Color getCustomLightColor() {
    	Color colorValue = SimpleCaptchaDefaults.CUSTOM_LIGHT_COLOR;
    	
    	if (captchaStyleSection != null) {
    		String customLightColor = captchaStyleSection.getCustomLightColor();
    	
    		try {
    			// Same rule as the dark color: a null, empty or malformed value throws inside the
    			// try and the default light color is kept.
    			colorValue = Color.decode(customLightColor);
    		} catch (Exception e) {
    			// Keep the default color
    		}
    	}

    	return colorValue;    	
    }

    public boolean isSoundEnabled() {
    	// Sound is on unless the section explicitly holds FALSE; a null Boolean means the option
    	// was not set.
    	boolean soundEnabledValue = true;
    	
    	if (captchaStyleSection != null) {
    		Boolean soundEnabled = captchaStyleSection.isSoundEnabled();
    		
    		if (soundEnabled != null) {
    			soundEnabledValue = soundEnabled.booleanValue();
    		}
    	}
    	
        return soundEnabledValue;
    }

    public List<SoundStyle> getSoundStyle() {
    	List<SoundStyle> soundStyleValue = new ArrayList<SoundStyle>();
    	
    	if (captchaStyleSection != null) {
    		String soundStyleString = captchaStyleSection.getSoundStyleString();

    		if (StringHelper.hasValue(soundStyleString)) {
    			// As with image styles, an unparsable list leaves the result empty instead of
    			// falling back to a default style.
    			List<SoundStyle> soundStyle = SoundStyle.parseCommaDelimitedString(soundStyleString);
    			
    			if (!soundStyle.isEmpty()) {
    				soundStyleValue = soundStyle;
    			}
    		}		
    	}

    	return soundStyleValue;    	
    }

    public SoundFormat getSoundFormat() {
    	SoundFormat soundFormatValue = SimpleCaptchaDefaults.SOUND_FORMAT;
    	
    	if (captchaStyleSection != null) {
    		SoundFormat soundFormat = captchaStyleSection.getSoundFormat();
    		
    		if (soundFormat != null) {
    			soundFormatValue = soundFormat;
    		}
    	}

    	return soundFormatValue;    	
    }

    public SoundRegenerationMode getSoundRegenerationMode() {
    	// A null mode from the section means "not set" and leaves the library default in force.
    	SoundRegenerationMode soundRegenerationModeValue = SimpleCaptchaDefaults.SOUND_REGENERATION_MODE;
    	
    	if (captchaStyleSection != null) {
    		SoundRegenerationMode soundRegenerationMode = captchaStyleSection.getSoundRegenerationMode();
    		
    		if (soundRegenerationMode != null) {
    			soundRegenerationModeValue = soundRegenerationMode;
    		}
    	}

    	return soundRegenerationModeValue;    	
    }

    public String getLocale() {
    	// Used whenever the style section is absent or its locale is empty.
    	String localeValue = "en-US";
    	
    	if (captchaStyleSection != null) {
    		String locale = captchaStyleSection.getLocale();

    		if (StringHelper.hasValue(locale)) {
    			localeValue = locale;
    		}
    	}

    	return localeValue;    	
    }

	@Override
	public String getImageTooltip() {
		// Built-in tooltip text comes from the default localization and is replaced only by a
		// non-empty configured value.
		String imageTooltipValue = SimpleCaptchaDefaults.LOCALIZATION.getImageTooltip();
		
		if (captchaStyleSection != null) {
			String imageTooltip = captchaStyleSection.getImageTooltip();
			
			if (StringHelper.hasValue(imageTooltip)) {
				imageTooltipValue = imageTooltip;
			}
		}

		return imageTooltipValue;
	}

	@Override
	public String getSoundTooltip() {
		String soundTooltipValue = SimpleCaptchaDefaults.LOCALIZATION.getSoundTooltip();
		
		if (captchaStyleSection != null) {
			String soundTooltip = captchaStyleSection.getSoundTooltip();
			
			if (StringHelper.hasValue(soundTooltip)) {
				soundTooltipValue = soundTooltip;
			}
		}

		return soundTooltipValue;
	}

	@Override
	public String getReloadTooltip() {
		String reloadTooltipValue = SimpleCaptchaDefaults.LOCALIZATION.getReloadTooltip();
		
		if (captchaStyleSection != null) {
			String reloadTooltip = captchaStyleSection.getReloadTooltip();
			
			if (StringHelper.hasValue(reloadTooltip)) {
				reloadTooltipValue = reloadTooltip;
			}
		}

		return reloadTooltipValue;
	}

	@Override
	public String getHelpLinkText() {
		// Starts as null, not as a localized default, so callers receive null when no text is
		// configured.
		String helpLinkTextValue = null;
		
		if (captchaStyleSection != null) {
			String helpLinkText = captchaStyleSection.getHelpLinkText();
			
			if (StringHelper.hasValue(helpLinkText)) {
				helpLinkTextValue = helpLinkText;
			}
		}

		return helpLinkTextValue;
	}

	@Override
	public String getHelpLinkUrl() {
		// The URL has a localized default, unlike the link text above.
		String helpLinkUrlValue = SimpleCaptchaDefaults.LOCALIZATION.getHelpLinkUrl();
		
		if (captchaStyleSection != null) {
			String helpLinkUrl = captchaStyleSection.getHelpLinkUrl();
			
			if (StringHelper.hasValue(helpLinkUrl)) {
				helpLinkUrlValue = helpLinkUrl;
			}
		}

		return helpLinkUrlValue;
	}

	@Override
	public boolean isReloadEnabled() {
		// Reload defaults to on and is turned off only by an explicit FALSE;
		// isAutoReloadExpiredCaptchas also depends on this result.
		boolean isReloadEnabledValue = true;
		
		if (captchaStyleSection != null) {
			Boolean isReloadEnabled = captchaStyleSection.isReloadEnabled();
			
			if (isReloadEnabled != null) {
				isReloadEnabledValue = isReloadEnabled.booleanValue(); 
			}
		}

		return isReloadEnabledValue;
	}

	@Override
	public Boolean isUseSmallIcons() {
		// Kept as a boxed Boolean and returned as one, so the default constant's value passes
		// through unchanged when nothing is configured.
		Boolean isUseSmallIcons = SimpleCaptchaDefaults.USE_SMALL_ICONS;
		
		if (captchaStyleSection != null) {
			Boolean useSmallIcons = captchaStyleSection.isUseSmallIcons();

			if (useSmallIcons != null) {
				isUseSmallIcons = useSmallIcons;
			}
		}

		return isUseSmallIcons;
	}

	@Override
	public Boolean isUseHorizontalIcons() {
		Boolean isUseHorizontalIcons = SimpleCaptchaDefaults.USE_HORIZONTAL_ICONS;

		if (captchaStyleSection != null) {
			Boolean useHorizontalIcons = captchaStyleSection.isUseHorizontalIcons();
			
			if (useHorizontalIcons != null) {
				isUseHorizontalIcons = useHorizontalIcons;
			}
		}

		return isUseHorizontalIcons;
	}

	@Override
	public String getSoundIconUrl() {
		// Any non-empty configured URL replaces the default icon URL without further validation.
		String soundIconUrlValue = SimpleCaptchaDefaults.SOUND_ICON_URL;
		
		if (captchaStyleSection != null) {
			String soundIconUrl = captchaStyleSection.getSoundIconUrl();
			
			if (StringHelper.hasValue(soundIconUrl)) {
				soundIconUrlValue = soundIconUrl; 
			}
		}

		return soundIconUrlValue;
	}

	@Override
	public String getReloadIconUrl() {
		String reloadIconUrlValue = SimpleCaptchaDefaults.RELOAD_ICON_URL;
		
		if (captchaStyleSection != null) {
			String reloadIconUrl = captchaStyleSection.getReloadIconUrl();
			
			if (StringHelper.hasValue(reloadIconUrl)) {
				reloadIconUrlValue = reloadIconUrl; 
			}
		}

		return reloadIconUrlValue;
	}

	@Override
	public Integer getIconsDivWidth() {
		Integer iconsDivWidthValue = SimpleCaptchaDefaults.ICONS_DIV_WIDTH;
		
		if (captchaStyleSection != null) {
			try {
				// Exceptions thrown while reading the width keep the default.
				Integer iconsDivWidth = captchaStyleSection.getIconsDivWidth();
				
				iconsDivWidthValue = iconsDivWidth;
			} catch (Exception e) {
				// Value is already configured
			}
		}

		return iconsDivWidthValue;
	}

	@Override
	public int getTabIndex() {
		// This value is returned whenever no style section exists or reading the tab index fails.
		int tabIndexValue = -255;
		
		if (captchaStyleSection != null) {
			try {
				Integer tabIndex = captchaStyleSection.getTabIndex();
				
				// Assigning the Integer to an int unboxes it inside the try, so a null from the
				// section throws NullPointerException and the catch keeps -255.
				tabIndexValue = tabIndex;
			} catch (Exception e) {
				// Value is already configured
			}
			
		}

		return tabIndexValue;
	}

	public boolean isHelpLinkEnabled() {
		// The help link is enabled unless the section explicitly disables it.
		boolean isHelpLinkEnabledValue = true;
		
		if (captchaStyleSection != null) {
			Boolean isHelpLinkEnabled = captchaStyleSection.isHelpLinkEnabled();
			
			if (isHelpLinkEnabled != null) {
				isHelpLinkEnabledValue  = isHelpLinkEnabled;
			}
		}

		return isHelpLinkEnabledValue ;
	}

	public HelpLinkMode getHelpLinkMode() {
		HelpLinkMode helpLinkModeValue = SimpleCaptchaDefaults.HELP_LINK_MODE;
		
		if (captchaStyleSection != null) {
			HelpLinkMode helpLinkMode = captchaStyleSection.getHelpLinkMode();
			
			if (helpLinkMode != null) {
				helpLinkModeValue  = helpLinkMode;
			}
		}

		return helpLinkModeValue ;    	
	}

	@Override
	public String getAdditionalCssClasses() {
		// Empty strings rather than null are the defaults for both CSS extras, so callers can
		// append them directly.
		String additionalCssClassesValue = "";
		
		if (captchaStyleSection != null) {
			String additionalCssClasses = captchaStyleSection.getAdditionalCssClasses();
			
			if (StringHelper.hasValue(additionalCssClasses)) {
				additionalCssClassesValue  = additionalCssClasses;
			}
		}

		return additionalCssClassesValue;
	}

	@Override
	public String getAdditionalInlineCss() {
		String additionalInlineCssValue = "";
		
		if (captchaStyleSection != null) {
			String additionalInlineCss = captchaStyleSection.getAdditionalInlineCss();
			
			if (StringHelper.hasValue(additionalInlineCss)) {
				additionalInlineCssValue  = additionalInlineCss;
			}
		}		

		return additionalInlineCssValue;
	}

	@Override
	public boolean isAddCssInclude() {
		// Each of the following include and input-behaviour switches defaults to true and is
		// turned off only by an explicit FALSE.
		boolean isAddCssInclude = true;
		
		if (captchaStyleSection != null) {
			Boolean addCssInclude = captchaStyleSection.isAddCssInclude();

			if (addCssInclude != null) {
				isAddCssInclude = addCssInclude;
			}
		}

		return isAddCssInclude;
	}

	@Override
	public boolean isAddScriptInclude() {
		boolean isAddScriptInclude = true;
		
		if (captchaStyleSection != null) {
			Boolean addScriptInclude = captchaStyleSection.isAddScriptInclude();

			if (addScriptInclude != null) {
				isAddScriptInclude = addScriptInclude;
			}
		}

		return isAddScriptInclude;
	}

	@Override
	public boolean isAutoUppercaseInput() {
		boolean isAutoUppercaseInput = true;
		
		if (captchaStyleSection != null) {
			Boolean autoUppercaseInput = captchaStyleSection.isAutoUppercaseInput();

			if (autoUppercaseInput != null) {
				isAutoUppercaseInput = autoUppercaseInput;
			}
		}

		return isAutoUppercaseInput;
	}

	@Override
	public boolean isAutoFocusInput() {
		boolean isAutoFocusInput = true;
		
		if (captchaStyleSection != null) {
			Boolean autoFocusInput = captchaStyleSection.isAutoFocusInput();

			if (autoFocusInput != null) {
				isAutoFocusInput = autoFocusInput;
			}
		}

		return isAutoFocusInput;
	}

	@Override
	public boolean isAutoClearInput() {
		boolean isAutoClearInput = true;
		
		if (captchaStyleSection != null) {
			Boolean autoClearInput = captchaStyleSection.isAutoClearInput();

			if (autoClearInput != null) {
				isAutoClearInput = autoClearInput;
			}
		}

		return isAutoClearInput;
	}

	@Override
	public boolean isAutoReloadExpiredCaptchas() {
		// This section value alone is not the answer: it is combined with isReloadEnabled below.
		boolean isAutoReloadExpiredCaptchas = true;
		
		if (captchaStyleSection != null) {
			Boolean autoReloadExpiredCaptchas = captchaStyleSection.isAutoReloadExpiredCaptchas();

			if (autoReloadExpiredCaptchas != null) {
				isAutoReloadExpiredCaptchas = autoReloadExpiredCaptchas.booleanValue();
			}
		}

		// Auto-reload requires reload to be enabled too, for example reload false with auto-reload
		// true yields false.
		return isReloadEnabled() && isAutoReloadExpiredCaptchas;
	}

	@Override
	public int getAutoReloadTimeout() {
		// Like the tab index, the value is unboxed inside the try, so a null or failing read keeps
		// 7200.
		int autoReloadTimeoutValue = 7200;
		
		if (captchaStyleSection != null) {
			try {
				Integer autoReloadTimeout = captchaStyleSection.getAutoReloadTimeout();

				autoReloadTimeoutValue = autoReloadTimeout;
			} catch (Exception e) {
				//Value is already configured
			}
		}

		return autoReloadTimeoutValue;
	}

	@Override
	public int getSoundStartDelay() {
		// Zero means no delay; a null or failing read leaves it at zero through the same unboxing
		// in the try.
		int soundStartDelayValue = 0;
		
		if (captchaStyleSection != null) {
			try {
				Integer soundStartDelay = captchaStyleSection.getSoundStartDelay();

				soundStartDelayValue = soundStartDelay;
			} catch (Exception e) {
				//Value is already configured
			}
		}

		return soundStartDelayValue;
	}

	@Override
	public boolean isRemoteScriptEnabled() {
		// Defaults to enabled and is turned off only by an explicit FALSE in the style section.
		boolean isRemoteScriptEnabled = true;
		
		if (captchaStyleSection != null) {
			Boolean remoteScriptEnabled = captchaStyleSection.isRemoteScriptEnabled();

			if (remoteScriptEnabled != null) {
				isRemoteScriptEnabled = remoteScriptEnabled;
			}
		}

		return isRemoteScriptEnabled;
	}

	// Captcha Persistence config
	
    @Override
    public SimplePersistenceProviderType getPersistenceProviderType() {
    	// The library default is used when the persistence section is absent.
    	SimplePersistenceProviderType persistenceProviderTypeValue = SimpleCaptchaDefaults.PERSISTENCE_PROVIDER;
    	
    	if (captchaPersistenceSection != null) {
    		SimplePersistenceProviderType persistenceProviderType = captchaPersistenceSection.getPersistenceProviderType();
    		
    		// UNKNOWN is what the section reports for a missing or unrecognised type, and it is
    		// treated here as "not configured".
    		if (persistenceProviderType != SimplePersistenceProviderType.UNKNOWN) {
        		persistenceProviderTypeValue = persistenceProviderType;
    		}
    	}

    	return persistenceProviderTypeValue;    	
    }
	
	@Override
	public ISimplePersistenceProvider getPersistenceProvider() {
		// Passes this object along so the factory can read the provider-specific getters below,
		// such as the Redis host or memcached addresses.
		return SimplePersistenceProviderFactory.getProvider(getPersistenceProviderType(), this);
	}
	
    public String getRedisHost() {
    	// Used when no persistence section exists or its host is empty.
    	String redisHostValue = "localhost";
    	
    	if (captchaPersistenceSection != null) {
    		String redisHost = captchaPersistenceSection.getRedisHost();
    		
    		if (StringHelper.hasValue(redisHost)) {
    			redisHostValue = redisHost;
    		}
    	}

    	return redisHostValue;    	
    }

    public int getRedisPort() {
    	int redisPortValue = 6379;
    	
    	if (captchaPersistenceSection != null) {
    		try {
        		// Any exception while reading the port keeps 6379.
        		int redisPort = captchaPersistenceSection.getRedisPort();

        		redisPortValue = redisPort;
    		}
    		catch (Exception e) {
    			// Value is already configured
    		}
    	}

    	return redisPortValue; 
    }	

    public int getRedisConnectionTimeout() {
    	// Any exception while reading the timeout keeps 2000.
    	int redisConnectionTimeoutValue = 2000;
    	
    	if (captchaPersistenceSection != null) {
    		try {
        		int redisConnectionTimeout = captchaPersistenceSection.getRedisConnectionTimeout();

        		redisConnectionTimeoutValue = redisConnectionTimeout;
    		}
    		catch (Exception e) {
    			//Value is already configured
    		}
    	}

    	return redisConnectionTimeoutValue; 
    }    

    public String getRedisPassword() {
    	// The Redis default password is replaced only by a non-empty configured one.
    	String redisPasswordValue = RedisDefaults.PASSWORD;
    	
    	if (captchaPersistenceSection != null) {
    		String redisPassword = captchaPersistenceSection.getRedisPassword();
    		
    		if(StringHelper.hasValue(redisPassword)) {
    			redisPasswordValue = redisPassword;
    		}
    	}

    	return redisPasswordValue;    	
    }

    public boolean getRedisIsSSL() {
    	// SSL stays off unless the section explicitly holds TRUE.
    	boolean isRedisSslValue = false;
    	
    	if (captchaPersistenceSection != null) {
    		Boolean isSsl = captchaPersistenceSection.getRedisIsSSL();
    		
    		if (isSsl != null) {
    			isRedisSslValue = isSsl.booleanValue();
    		}
    	}

    	return isRedisSslValue;
    }
    
    public List<InetSocketAddress> getMemcachedAddress() {
		// The result is an empty list when there is no persistence section, and the local default
		// address only when the section exists but its address is empty.
		List<InetSocketAddress> servers = new ArrayList<InetSocketAddress>();
    	
    	if (captchaPersistenceSection != null) {
    		String address = captchaPersistenceSection.getMemcachedAddressString();

    		if (StringHelper.hasValue(address)) {
    			// A single entry must be exactly "host:port": "cache1:11211" gives one address,
    			// while "cache1" or an IPv6 literal splits into a count other than two and is
    			// dropped, leaving the list empty.
    			if (!address.contains(",")) {
    	            String[] hostPart = address.split(":");
    	            if (hostPart.length == 2)
    	            {
    	            	try
    	            	{
    	            		String host = hostPart[0];
    	            		// A non-numeric port throws NumberFormatException, and a port outside
    	            		// 0..65535 makes InetSocketAddress throw IllegalArgumentException;
    	            		// either way the entry is dropped.
    	            		int port = Integer.parseInt(hostPart[1]);
    	            		servers.add(new InetSocketAddress(host, port));
    	            	} catch (Exception e)
    	            	{
    	                   //simply drop the host if it can't be parsed
    	            	}
    	            }
    			} else {
    	            String[] addresses = address.split(",");
    	            
        			for (String item : addresses)
        			{
        				// Entries are trimmed only in this comma branch, so "a:1, b:2" works;
        				// given "a:1, b:x, c", only a:1 survives because b's port fails and c has
        				// no colon.
        				String serverAndPort = item.trim();
        				if (serverAndPort.contains(":"))
        				{
        					String[] hostPart = serverAndPort.split(":");
        					if (hostPart.length == 2)
        					{
        						try
        						{
        							String host = hostPart[0];
        							int port = Integer.parseInt(hostPart[1]);
        							servers.add(new InetSocketAddress(host, port));
        						} catch (Exception e)
        						{
        			        		//simply drop the host if it can't be parsed
        						}
        					}
        				}
        			}
    			}
    		} else {
    			// If no address is configured - use default memcached server address
    			servers.add(new InetSocketAddress("127.0.0.1", 11211));
    		}
    	}

    	return servers;
	}

    public String getHSQLDBDatabase() {
    	// Defaults to an in-memory HSQLDB database URL.
    	String hsqldbDatabaseValue = "jdbc:hsqldb:mem:bdc_hsqldb_database";
    	
    	if (captchaPersistenceSection != null) {
    		String hsqldbDatabase = captchaPersistenceSection.getHSQLDBDatabase();
    		
    		if (StringHelper.hasValue(hsqldbDatabase)) {
    			hsqldbDatabaseValue = hsqldbDatabase;
    		}
    	}
    	
    	return hsqldbDatabaseValue;
    }

    public String getHSQLDBUsername() {
    	// Used as the JDBC user name when the section leaves it empty.
    	String hsqldbUsernameValue = "SA";
    	
    	if (captchaPersistenceSection != null) {
    		String hsqldbUsername = captchaPersistenceSection.getHSQLDBUsername();
    		
    		if (StringHelper.hasValue(hsqldbUsername)) {
    			hsqldbUsernameValue = hsqldbUsername;
    		}
    	}
    	
    	return hsqldbUsernameValue;    	
    }

    public String getHSQLDBPassword() {
    	// The default password is the empty string, which hasValue would not accept as a
    	// configured value either.
    	String hsqldbPasswordValue = "";
    	
    	if (captchaPersistenceSection != null) {
    		String hsqldbPassword = captchaPersistenceSection.getHSQLDBPassword();
    		
    		if (StringHelper.hasValue(hsqldbPassword)) {
    			hsqldbPasswordValue = hsqldbPassword;
    		}
    	}
    	
    	return hsqldbPasswordValue;    	
    }

	@Override
	public int getRequestFilterRepeatedRequestsAllowed() {
    	int requestFilterRepeatedRequestsAllowedValue = 15;
    	
    	// Override default value with file config setting, when available
    	if (requestFilterRepeatedRequestsAllowedSection != null) {
    		try {
        		Integer requestFilterRepeatedRequestsAllowed = requestFilterRepeatedRequestsAllowedSection.getRequestFilterRepeatedRequestsAllowed();
        		
        		// Calling intValue on a null Integer throws inside the try, so an unset value
        		// keeps 15 as well.
        		requestFilterRepeatedRequestsAllowedValue = requestFilterRepeatedRequestsAllowed.intValue();
    		} catch (Exception e) {
    			// Value is already configured
    		}
    	}

    	return requestFilterRepeatedRequestsAllowedValue;    	
    }

	@Override
	public String getYourAppBackendHostName() {
		// The backend host name wins over the base URL; when both are empty the result is "", not
		// null.
		if (yourAppBackendHostNameSection != null) {
			String yourAppBackendHostName = yourAppBackendHostNameSection.getYourAppBackendHostName();
			
			if (StringHelper.hasValue(yourAppBackendHostName)) {
				return yourAppBackendHostName;
			}
		}
		
		if (baseUrlSection != null) {
			String baseUrl = baseUrlSection.getBaseUrl();
			
			if (StringHelper.hasValue(baseUrl)) {
				return baseUrl;
			}
		}

		return "";
	}

	@Override
	public String getServletRequestPath() {
		// The configured path replaces the default only when non-empty, and the request's context
		// path is always put in front of the chosen one.
		String servletRequestPath = SimpleCaptchaDefaults.SERVLET_REQUEST_PATH;
		
		if (servletRequestPathSection != null) {
			String servletRequestPathValue = servletRequestPathSection.getServletRequestPath();
			
			if (StringHelper.hasValue(servletRequestPathValue)) {
				servletRequestPath = servletRequestPathValue;
			}
		}

		// Prepend application name part
		String contextPath = "";
		if (httpRequest != null) {
			contextPath = httpRequest.getContextPath();
		}

		// For a context path "/shop" and a configured path "/captcha" this returns
		// "/shop/captcha"; without a request the path is returned with no prefix.
		return contextPath + servletRequestPath; 
	}

	public int getCodeTimeout() {
		int codeTimeout = 1200;
	
		if (codeTimeoutSection != null) {
			try {
				int codeTimeoutVal = codeTimeoutSection.getCodeTimeout();

				// The accepted range is 30 to 7200 inclusive, so 3600 is kept while 10 or 9000
				// falls back to 1200.
				if (codeTimeoutVal < 30 || codeTimeoutVal > 7200) {
					// Not in range 30 .. 7200 inclusive
					// Fall back to default
					codeTimeout = 1200;
				} else {
					codeTimeout = codeTimeoutVal;
				}
			}
			catch (Exception e) {
				// Format not parsable as int
				// Fall back to default
				codeTimeout = 1200;
			}
		}

		return codeTimeout;
	}	
		
	@Override
	public boolean isTestModeEnabled() {
		// Test mode stays off unless explicitly enabled.
		boolean isTestModeEnabled = false;
		
		if (testModeEnabledSection != null) {
			Boolean testModeEnabled = testModeEnabledSection.isTestModeEnabled();
			
			if (testModeEnabled != null) {
				isTestModeEnabled = testModeEnabled.booleanValue();
			}
		}

		return isTestModeEnabled;
	}

	@Override
	public boolean isJavaScriptRequired() {
		// JavaScript is treated as required unless the section explicitly holds FALSE.
		boolean isJavaScriptRequired = true; 

		if (javaScriptRequiredSection != null) {
			Boolean javaScriptRequired = javaScriptRequiredSection.isJavaScriptRequired();
			
			if (javaScriptRequired != null) {
				isJavaScriptRequired = javaScriptRequired.booleanValue();
			}
		}

		return isJavaScriptRequired;
	}

	public List<ImageStyle> getDisabledImageStyles() {
		List<ImageStyle> disabledImageStyles = new ArrayList<ImageStyle>();
    	
    	if (disabledImageStylesSection != null) {
    		String disabledImageStylesString = disabledImageStylesSection.getDisabledImageStylesString();
    		
    		if (StringHelper.hasValue(disabledImageStylesString)) {
    			// Reuses the style-list parser, so names that do not parse are ignored, and a
    			// wholly unparsable value gives an empty list.
    			List<ImageStyle> disabledImgStyles = ImageStyle.parseCommaDelimitedString(disabledImageStylesString);
    			
    			if (!disabledImgStyles.isEmpty()) {
    				disabledImageStyles = disabledImgStyles;
    			}
    		}
    	}

    	return disabledImageStyles;
	}

	public List<SoundStyle> getDisabledSoundStyles() {
		List<SoundStyle> disabledSoundStyles = new ArrayList<SoundStyle>();
    	
    	if (disabledSoundStylesSection != null) {
    		String disabledSoundStylesString = disabledSoundStylesSection.getDisabledSoundStylesString();
    		
    		if (StringHelper.hasValue(disabledSoundStylesString)) {
    			// Same rules as for disabled image styles, using the sound-style parser.
    			List<SoundStyle> disabledSndStyles = SoundStyle.parseCommaDelimitedString(disabledSoundStylesString);
    			
    			if (!disabledSndStyles.isEmpty()) {
    				disabledSoundStyles = disabledSndStyles;
    			}
    		}
    	}

    	return disabledSoundStyles;
	}

	public String getSoundPackagesFolder() {
		// Any non-empty configured folder replaces the default folder.
		String soundPackagesFolder = SimpleCaptchaDefaults.SOUND_PACKAGES_FOLDER;
		
		if (soundPackagesFolderSection != null) {
			String soundPackagesFolderValue = soundPackagesFolderSection.getSoundPackagesFolder();
			
			if (StringHelper.hasValue(soundPackagesFolderValue)) {
				soundPackagesFolder = soundPackagesFolderValue;
			}
		}

		return soundPackagesFolder;
	}

	@Override
	public boolean isWarnAboutMissingSoundPackages() {
		// Warnings about missing sound packages default to on.
		boolean isWarnAboutMissingSoundPackages = true; 
		
		if (warnAboutMissingSoundPackagesSection != null) {
			Boolean warnAboutMissingSoundPackages = warnAboutMissingSoundPackagesSection.isWarnAboutMissingSoundPackages();
			
			if (warnAboutMissingSoundPackages != null) {
				isWarnAboutMissingSoundPackages = warnAboutMissingSoundPackages.booleanValue();
			}
		}

		return isWarnAboutMissingSoundPackages;
	}

	@Override
	public boolean isErrorLoggingEnabled() {
		// Error logging is off unless the section explicitly enables it.
		boolean isErrorLoggingEnabled = false;
		
		if (errorLoggingEnabledSection != null) {
			Boolean errorLoggingEnabled = errorLoggingEnabledSection.isErrorLoggingEnabled();
			
			if (errorLoggingEnabled != null) {
				isErrorLoggingEnabled = errorLoggingEnabled.booleanValue();
			}
		}

		return isErrorLoggingEnabled;		
	}

	@Override
	public boolean isAccessControlAllowOriginHeaderEnabled() {
		boolean isEnabled = false;
		
		if (captchaEndpointSection != null) {
			Boolean isAccessControlAllowOriginHeaderEnabled = captchaEndpointSection.isAccessControlAllowOriginHeaderEnabled();
			
			if (isAccessControlAllowOriginHeaderEnabled != null) {
				isEnabled = isAccessControlAllowOriginHeaderEnabled.booleanValue();
			}
		}

		return isEnabled;
	}

	@Override
	public String getAccessControlAllowOriginHeaderValue() {
		// The request's server name is the fallback and is replaced only by a non-empty configured
		// origin.
		String value = HttpHelper.getServerName(httpRequest);
		
		if (captchaEndpointSection != null) {
			String val = captchaEndpointSection.getAccessControlAllowOriginHeaderValue();
			
			if (StringHelper.hasValue(val)) {
				// Replace server name with configuration value 
				value = val;
			}
		}

		return value;
	}	

	@Override
	public Boolean isContentTypeTextHtmlCharsetHeaderEnabled() {
		// A Boolean is returned so that null can mean "not configured", separate from an explicit
		// true or false.
		Boolean isEnabled = null;
		
		if (captchaEndpointSection != null) {
			Boolean isContentTypeTextHtmlCharsetHeaderEnabled = captchaEndpointSection.isContentTypeTextHtmlCharsetHeaderEnabled();
			
			if (isContentTypeTextHtmlCharsetHeaderEnabled != null) {
				isEnabled = isContentTypeTextHtmlCharsetHeaderEnabled.booleanValue();
			}
		}

		return isEnabled;
	}

	@Override
	public String getContentTypeTextHtmlCharsetHeaderValue() {
		// An empty string signals that no charset header value was configured.
		String value = "";
		
		if (captchaEndpointSection != null) {
			String val = captchaEndpointSection.getContentTypeTextHtmlCharsetHeaderValue();
			
			if (StringHelper.hasValue(val)) {
				value = val;
			}
		}

		return value;
	}

	@Override
	public List<SimpleCaptchaResourceSectionData> getUserDefinedHttpHeaders() {
		// An empty list is returned when either the endpoint section or its nested headers section
		// is absent.
		List<SimpleCaptchaResourceSectionData> userDefinedHttpHeaders = new ArrayList<SimpleCaptchaResourceSectionData>();
		
		if (captchaEndpointSection != null) {
			SimpleHttpHeadersSection simpleHttpHeadersSection = captchaEndpointSection.getHttpHeadersSection();
			
			if (simpleHttpHeadersSection != null) {
				userDefinedHttpHeaders = simpleHttpHeadersSection.getUserDefinedHttpHeaders();
			}
		}

		return userDefinedHttpHeaders;		
	}

	public String getRealPath() {
		String realPath = "";

		if (httpRequest != null) {
			// getSession(true) creates a session if the request has none, so calling this has that
			// side effect; getRealPath may return null when the container cannot map the path onto
			// the file system.
			realPath = httpRequest.getSession(true).getServletContext().getRealPath("");
		}

		return realPath;
	}
}
