/*
 * Stores and restores per-captcha settings in a persistence provider, each under a key made from a
 * fixed prefix and the captcha id, such as "BDC_codeLength_" plus the id. Each setting has three
 * methods: a key builder, a load that copies a stored value onto a captcha, and a save that either
 * writes or removes the entry. Many saves remove the entry when the value matches the shared
 * configuration, so a missing key stands for that default. Load and save for a setting must build
 * the same key and agree on the stored type, or the cast in the load fails. The code collection
 * and the PC value are stored as serialized strings, and isValid reports whether a code collection
 * entry exists.
 */
package com.pelretia.botdetect.web.servlet.persistence;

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
import com.pelretia.botdetect.configuration.ICaptchaConfiguration;
import com.pelretia.botdetect.internal.core.CaptchaBase;
import com.pelretia.botdetect.internal.core.captchacode.CodeCollection;
import com.pelretia.botdetect.internal.infrastructure.io.Serialization;
import com.pelretia.botdetect.internal.infrastructure.p.PC;
import com.pelretia.botdetect.persistence.IPersistenceProvider;
import com.pelretia.botdetect.internal.infrastructure.text.StringHelper;
import com.pelretia.botdetect.persistence.StaticMemberPersistenceProvider;
import com.pelretia.botdetect.web.servlet.Captcha;

import java.awt.Color;
import java.util.List;

/**
 * Holds no per-captcha state itself; every setting lives in the provider, so several instances
 * built over the same provider see the same entries.
 */
public final class CaptchaPersistence
{
	/**
	 * May be null, and every method checks for that first, so with no provider each load leaves
	 * the captcha unchanged, each save is dropped and isValid returns false.
	 */
	private IPersistenceProvider userState;
	/**
	 * Gives the defaults that many saves compare against; it is not null-checked, so those saves
	 * need it set whenever a provider is present.
	 */
	private ICaptchaConfiguration captchaConfiguration;

	public CaptchaPersistence( IPersistenceProvider userState,
		ICaptchaConfiguration captchaConfiguration )
	{
		this.userState = userState;
		this.captchaConfiguration = captchaConfiguration;
	}

	/**
	 * Builds a fresh Captcha for the id on each call, handing it the shared configuration and this
	 * instance, and runs initialize before returning it; nothing is cached between calls.
	 */
	public Captcha load( String captchaId )
	{
		Captcha captcha = new Captcha( captchaId, captchaConfiguration, this );
		captcha.initialize();

		return captcha;
	}

	// UserInputID

	public String getUserInputIDKey( String captchaId )
	{
		return "BDC_userInputID_" + captchaId;
	}

	/**
	 * Changes the captcha only when an entry exists; otherwise the captcha keeps whatever value it
	 * already holds.
	 */
	public void loadUserInputID( Captcha captcha, String captchaId )
	{
		String key = getUserInputIDKey( captchaId );
		// The contains check comes first so load is never asked for an absent key and its result
		// never reaches the cast.
		if( userState != null && userState.contains( key ) )
			captcha.setUserInputID( (String) userState.load( key ) );
	}

	/**
	 * A null id removes the entry rather than storing null, so a later load leaves the captcha's
	 * own value in place.
	 */
	public void saveUserInputID( String captchaId, String userInputID )
	{
		String key = getUserInputIDKey( captchaId );
		if( userState != null )
			if( userInputID != null )
				userState.save( key, userInputID );
			else
				userState.remove( key );
	}

	// CodeLength

	public String getCodeLengthKey( String captchaId )
	{
		return "BDC_codeLength_" + captchaId;
	}

	/**
	 * The stored value must be an Integer, which holds because saveCodeLength only stores its
	 * Integer argument.
	 */
	public void loadCodeLength( CaptchaBase captcha, String captchaId )
	{
		String key = getCodeLengthKey( captchaId );
		if( userState != null && userState.contains( key ) )
			captcha.setCodeLength( (Integer) userState.load( key ) );
	}

	/**
	 * There is no comparison with the configuration here; any non-null length is stored as given.
	 */
	public void saveCodeLength( String captchaId, Integer codeLength )
	{
		String key = getCodeLengthKey( captchaId );
		if( userState != null )
			if( codeLength != null )
				userState.save( key, codeLength );
			else
				userState.remove( key );
	}

	// CodeStyle

	public String getCodeStyleKey( String captchaId )
	{
		return "BDC_codeStyle_" + captchaId;
	}

	public void loadCodeStyle( CaptchaBase captcha, String captchaId )
	{
		String key = getCodeStyleKey( captchaId );
		if( userState != null && userState.contains( key ) )
			captcha.setCodeStyle( (CodeStyle) userState.load( key ) );
	}

	public void saveCodeStyle( String captchaId, CodeStyle codeStyle )
	{
		String key = getCodeStyleKey( captchaId );
		if( userState != null )
			if( codeStyle != null )
				userState.save( key, codeStyle );
			else
				userState.remove( key );
	}

	// CodeTimeout

	public String getCodeTimeoutKey( String captchaId )
	{
		return "BDC_codeTimeout_" + captchaId;
	}

	public void loadCodeTimeout( CaptchaBase captcha, String captchaId )
	{
		String key = getCodeTimeoutKey( captchaId );
		if( userState != null && userState.contains( key ) )
			captcha.setCodeTimeout( (Integer) userState.load( key ) );
	}

	/**
	 * The int is autoboxed to an Integer, which matches the cast in loadCodeTimeout. With a
	 * configured timeout of 1200, saving 1200 removes the entry and saving 600 stores 600.
	 */
	public void saveCodeTimeout( String captchaId, int codeTimeout )
	{
		String key = getCodeTimeoutKey( captchaId );
		if( userState != null )
			if( captchaConfiguration.getCodeTimeout() != codeTimeout )
				userState.save( key, codeTimeout );
			else
				userState.remove( key );
	}

	// DisallowedCodeSubstrings

	public String getDisallowedCodeSubstringsKey( String captchaId )
	{
		return "BDC_disallowedCodeSubstrings_" + captchaId;
	}

	/**
	 * The cast to List<String> is unchecked, so the element type is not verified when the value is
	 * read back.
	 */
	public void loadDisallowedCodeSubstrings( CaptchaBase captcha, String captchaId )
	{
		String key = getDisallowedCodeSubstringsKey( captchaId );
		if( userState != null && userState.contains( key ) )
			captcha.setDisallowedCodeSubstringsList( (List<String>) userState.load( key ) );
	}

	/**
	 * Any non-null list is stored, including an empty one; only null removes the entry.
	 */
	public void saveDisallowedCodeSubstrings( String captchaId, List<String> disallowedCodeSubstringsList )
	{
		String key = getDisallowedCodeSubstringsKey( captchaId );
		if( userState != null )
			if( disallowedCodeSubstringsList != null )
				userState.save( key, disallowedCodeSubstringsList );
			else
				userState.remove( key );
	}

	// ImageStyle

	public String getImageStyleKey( String captchaId )
	{
		return "BDC_imageStyle_" + captchaId;
	}

	public void loadImageStyle( CaptchaBase captcha, String captchaId )
	{
		String key = getImageStyleKey( captchaId );
		// As with the other list settings, the cast is unchecked and relies on saveImageStyle
		// having stored a List<ImageStyle>.
		if( userState != null && userState.contains( key ) )
			captcha.setImageStyle( (List<ImageStyle>) userState.load( key ) );
	}

	public void saveImageStyle( String captchaId, List<ImageStyle> imageStyle )
	{
		String key = getImageStyleKey( captchaId );
		if( userState != null )
			if( imageStyle != null )
				userState.save( key, imageStyle );
			else
				userState.remove( key );
	}

	// ImageFormat

	public String getImageFormatKey( String captchaId )
	{
		return "BDC_imageFormat_" + captchaId;
	}

	public void loadImageFormat( CaptchaBase captcha, String captchaId )
	{
		String key = getImageFormatKey( captchaId );
		if( userState != null && userState.contains( key ) )
			captcha.setImageFormat( (ImageFormat) userState.load( key ) );
	}

	/**
	 * The two formats are matched by constant name, ignoring case. A format equal to the
	 * configured one is not stored, and the entry is removed, as it is for null.
	 */
	public void saveImageFormat( String captchaId, ImageFormat imageFormat )
	{
		String key = getImageFormatKey( captchaId );
		if( userState != null )
			if( imageFormat != null &&
				!( captchaConfiguration.getImageFormat().name().equalsIgnoreCase( imageFormat.name() ) ) )
				userState.save( key, imageFormat );
			else
				userState.remove( key );
	}

	// ImageColorMode

	public String getImageColorModeKey( String captchaId )
	{
		return "BDC_imageColorMode_" + captchaId;
	}

	/**
	 * It takes the servlet Captcha rather than CaptchaBase, so it works only on that type.
	 */
	public void loadImageColorMode( Captcha captcha, String captchaId )
	{
		String key = getImageColorModeKey( captchaId );
		if( userState != null && userState.contains( key ) )
			captcha.setImageColorMode( (ImageColorMode) userState.load( key ) );
	}

	public void saveImageColorMode( String captchaId, ImageColorMode imageColorMode )
	{
		String key = getImageColorModeKey( captchaId );
		// Like the other enum saves, this stores only a non-null mode whose name differs from the
		// configured one.
		if( userState != null )
			if( imageColorMode != null &&
				!( captchaConfiguration.getImageColorMode().name().equalsIgnoreCase( imageColorMode.name() ) ) )
				userState.save( key, imageColorMode );
			else
				userState.remove( key );
	}

	// ImageSize

	public String getImageSizeKey( String captchaId )
	{
		return "BDC_imageSize_" + captchaId;
	}

	public void loadImageSize( CaptchaBase captcha, String captchaId )
	{
		String key = getImageSizeKey( captchaId );
		if( userState != null && userState.contains( key ) )
			captcha.setImageSize( (ImageSize) userState.load( key ) );
	}

	/**
	 * The size argument is not null-checked, so a null size throws once a provider is present.
	 * Sizes are compared by width and height, not by reference.
	 */
	public void saveImageSize( String captchaId, ImageSize imageSize )
	{
		String key = getImageSizeKey( captchaId );
		if( userState != null )
			if( captchaConfiguration.getImageSize().getWidth() != imageSize.getWidth()
					|| captchaConfiguration.getImageSize().getHeight() != imageSize.getHeight() )
				userState.save( key, imageSize );
			else
				userState.remove( key );
	}

	// CustomLightColor

	public String getCustomLightColorKey( String captchaId )
	{
		return "BDC_customLightColor_" + captchaId;
	}

	public void loadCustomLightColor( CaptchaBase captcha, String captchaId )
	{
		String key = getCustomLightColorKey( captchaId );
		if( userState != null && userState.contains( key ) )
			captcha.setCustomLightColor( (Color) userState.load( key ) );
	}

	public void saveCustomLightColor( String captchaId, Color customLightColor )
	{
		String key = getCustomLightColorKey( captchaId );
		// The comparison with the configured colour uses != on references, so a Color with the
		// same value held in a different instance is still stored.
		if( userState != null )
			if( customLightColor != null &&
				captchaConfiguration.getCustomLightColor() != customLightColor )
				userState.save( key, customLightColor );
			else
				userState.remove( key );
	}

	// CustomDarkColor

	public String getCustomDarkColorKey( String captchaId )
	{
		return "BDC_customDarkColor_" + captchaId;
	}

	public void loadCustomDarkColor( CaptchaBase captcha, String captchaId )
	{
		String key = getCustomDarkColorKey( captchaId );
		if( userState != null && userState.contains( key ) )
			captcha.setCustomDarkColor( (Color) userState.load( key ) );
	}

	public void saveCustomDarkColor( String captchaId, Color customDarkColor )
	{
		String key = getCustomDarkColorKey( captchaId );
		// The dark colour follows the same rule as the light one: it is stored when non-null and
		// not the very object the configuration returns.
		if( userState != null )
			if( customDarkColor != null &&
				captchaConfiguration.getCustomDarkColor() != customDarkColor )
				userState.save( key, customDarkColor );
			else
				userState.remove( key );
	}

	// SoundEnabled

	public String getSoundEnabledKey( String captchaId )
	{
		return "BDC_soundEnabled_" + captchaId;
	}

	public void loadSoundEnabled( CaptchaBase captcha, String captchaId )
	{
		String key = getSoundEnabledKey( captchaId );
		if( userState != null && userState.contains( key ) )
			captcha.setSoundEnabled( (Boolean) userState.load( key ) );
	}

	/**
	 * A primitive boolean cannot be null, so the only test is against the configuration. With
	 * sound enabled in the configuration, saving false stores Boolean.FALSE and saving true
	 * removes the entry.
	 */
	public void saveSoundEnabled( String captchaId, boolean soundEnabled )
	{
		String key = getSoundEnabledKey( captchaId );
		if( userState != null )
			if( captchaConfiguration.isSoundEnabled() != soundEnabled )
				userState.save( key, soundEnabled );
			else
				userState.remove( key );
	}

	// SoundStyle

	public String getSoundStyleKey( String captchaId )
	{
		return "BDC_soundStyle_" + captchaId;
	}

	public void loadSoundStyle( CaptchaBase captcha, String captchaId )
	{
		String key = getSoundStyleKey( captchaId );
		if( userState != null && userState.contains( key ) )
			captcha.setSoundStyle( (List<SoundStyle>) userState.load( key ) );
	}

	/**
	 * The list is stored whenever it is non-null, with no check against the configured styles.
	 */
	public void saveSoundStyle( String captchaId, List<SoundStyle> soundStyle )
	{
		String key = getSoundStyleKey( captchaId );
		if( userState != null )
			if( soundStyle != null )
				userState.save( key, soundStyle );
			else
				userState.remove( key );
	}

	// SoundFormat

	public String getSoundFormatKey( String captchaId )
	{
		return "BDC_soundFormat_" + captchaId;
	}

	public void loadSoundFormat( CaptchaBase captcha, String captchaId )
	{
		String key = getSoundFormatKey( captchaId );
		if( userState != null && userState.contains( key ) )
			captcha.setSoundFormat( (SoundFormat) userState.load( key ) );
	}

	public void saveSoundFormat( String captchaId, SoundFormat soundFormat )
	{
		String key = getSoundFormatKey( captchaId );
		// Formats are matched by name, ignoring case, in the same way as saveImageFormat.
		if( userState != null )
			if( soundFormat != null &&
				!( captchaConfiguration.getSoundFormat().name().equalsIgnoreCase( soundFormat.name() ) ) )
				userState.save( key, soundFormat );
			else
				userState.remove( key );
	}

	// SoundRegenerationMode

	public String getSoundRegenerationModeKey( String captchaId )
	{
		return "BDC_soundRegenerationMode_" + captchaId;
	}

	public void loadSoundRegenerationMode( CaptchaBase captcha, String captchaId )
	{
		String key = getSoundRegenerationModeKey( captchaId );
		if( userState != null && userState.contains( key ) )
			captcha.setSoundRegenerationMode( (SoundRegenerationMode) userState.load( key ) );
	}

	public void saveSoundRegenerationMode( String captchaId, SoundRegenerationMode soundRegenerationMode )
	{
		String key = getSoundRegenerationModeKey( captchaId );
		// The configured regeneration mode is dereferenced without a null check whenever a
		// non-null mode is saved.
		if( userState != null )
			if( soundRegenerationMode != null &&
				!( captchaConfiguration.getSoundRegenerationMode().name().equalsIgnoreCase( soundRegenerationMode.name() ) ) )
				userState.save( key, soundRegenerationMode );
			else
				userState.remove( key );
	}

	// HelpLinkEnabled

	public String getHelpLinkEnabledKey( String captchaId )
	{
		return "BDC_helpLinkEnabled_" + captchaId;
	}

	public void loadHelpLinkEnabled( CaptchaBase captcha, String captchaId )
	{
		String key = getHelpLinkEnabledKey( captchaId );
		if( userState != null && userState.contains( key ) )
			captcha.setHelpLinkEnabled( (Boolean) userState.load( key ) );
	}

	/**
	 * The value is stored only when it differs from the configured flag, so the default needs no
	 * entry.
	 */
	public void saveHelpLinkEnabled( String captchaId, boolean helpLinkEnabled )
	{
		String key = getHelpLinkEnabledKey( captchaId );
		if( userState != null )
			if( captchaConfiguration.isHelpLinkEnabled() != helpLinkEnabled )
				userState.save( key, helpLinkEnabled );
			else
				userState.remove( key );
	}

	// HelpLinkMode

	public String getHelpLinkModeKey( String captchaId )
	{
		return "BDC_helpLinkMode_" + captchaId;
	}

	public void loadHelpLinkMode( CaptchaBase captcha, String captchaId )
	{
		String key = getHelpLinkModeKey( captchaId );
		if( userState != null && userState.contains( key ) )
			captcha.setHelpLinkMode( (HelpLinkMode) userState.load( key ) );
	}

	public void saveHelpLinkMode( String captchaId, HelpLinkMode helpLinkMode )
	{
		String key = getHelpLinkModeKey( captchaId );
		// As in the other enum saves, a null mode removes the entry instead of being stored.
		if( userState != null )
			if( helpLinkMode != null &&
					!( captchaConfiguration.getHelpLinkMode().name().equalsIgnoreCase( helpLinkMode.name() ) ) )
				userState.save( key, helpLinkMode );
			else
				userState.remove( key );
	}

	// CodeCollection

	public String getCodeCollectionKey( String captchaId )
	{
		return "BDC_codeCollection_" + captchaId;
	}

	/**
	 * The stored value is turned into a string with String.valueOf and then deserialized, so it
	 * must be the string form that saveCodeCollection wrote.
	 */
	public void loadCodeCollection( CaptchaBase captcha, String captchaId )
	{
		String key = getCodeCollectionKey( captchaId );
		if( userState != null && userState.contains( key ) )
			captcha.setCodeCollection( (CodeCollection) Serialization.deserialize( String.valueOf( userState.load( key ) ) ) );
	}

	public void saveCodeCollection( String captchaId, CodeCollection codeCollection )
	{
		String key = getCodeCollectionKey( captchaId );
		if( userState != null )
			if( codeCollection != null )
				userState.save( key, Serialization.serialize( codeCollection ) );
			else
				userState.remove( key );
	}

	// ImageTooltip

	public String getImageTooltipKey( String captchaId )
	{
		return "BDC_imageTooltip_" + captchaId;
	}

	public void loadImageTooltip( Captcha captcha, String captchaId )
	{
		String key = getImageTooltipKey( captchaId );
		if( userState != null && userState.contains( key ) )
			captcha.setImageTooltip( (String) userState.load( key ) );
	}

	/**
	 * Whether the tooltip is kept is decided by StringHelper.hasValue; any text it rejects removes
	 * the entry instead of being stored.
	 */
	public void saveImageTooltip( String captchaId, String imageTooltip )
	{
		String key = getImageTooltipKey( captchaId );
		if( userState != null )
			if( StringHelper.hasValue( imageTooltip ) )
				userState.save( key, imageTooltip );
			else
				userState.remove( key );
	}

	// ReloadTooltip

	public String getReloadTooltipKey( String captchaId )
	{
		return "BDC_reloadTooltip_" + captchaId;
	}

	public void loadReloadTooltip( Captcha captcha, String captchaId )
	{
		String key = getReloadTooltipKey( captchaId );
		if( userState != null && userState.contains( key ) )
			captcha.setReloadTooltip( (String) userState.load( key ) );
	}

	/**
	 * This follows the same rule as saveImageTooltip; no comparison is made with the
	 * configuration.
	 */
	public void saveReloadTooltip( String captchaId, String reloadTooltip )
	{
		String key = getReloadTooltipKey( captchaId );
		if( userState != null )
			if( StringHelper.hasValue( reloadTooltip ) )
				userState.save( key, reloadTooltip );
			else
				userState.remove( key );
	}

	// Locale

	public String getLocaleKey( String captchaId )
	{
		return "BDC_locale_" + captchaId;
	}

	public void loadLocale( CaptchaBase captcha, String captchaId )
	{
		String key = getLocaleKey( captchaId );
		if( userState != null && userState.contains( key ) )
			captcha.setLocale( (String) userState.load( key ) );
	}

	/**
	 * The locale is stored when it is set and its text differs from the configured locale.
	 * Otherwise the key is removed.
	 */
	public void saveLocale( String captchaId, String locale )
	{
		String key = getLocaleKey( captchaId );
		// String.equals is case-sensitive, unlike the enum saves, so a locale that differs from
		// the configured one only in letter case is still stored.
		if( userState != null )
			if( locale != null && !locale.equals( captchaConfiguration.getLocale() ) )
				userState.save( key, locale );
			else
				userState.remove( key );
	}

	// AutoUppercaseInput

	public String getAutoUppercaseInputKey( String captchaId )
	{
		return "BDC_autoUppercaseInput_" + captchaId;
	}

	public void loadAutoUppercaseInput( Captcha captcha, String captchaId )
	{
		String key = getAutoUppercaseInputKey( captchaId );
		if( userState != null && userState.contains( key ) )
			captcha.setAutoUppercaseInput( (Boolean) userState.load( key ) );
	}

	/**
	 * This and the three flag saves that follow it store only when the flag differs from its
	 * configured default, and remove the entry otherwise.
	 */
	public void saveAutoUppercaseInput( String captchaId, boolean autoUppercaseInput )
	{
		String key = getAutoUppercaseInputKey( captchaId );
		if( userState != null )
			if( captchaConfiguration.isAutoUppercaseInput() != autoUppercaseInput )
				userState.save( key, autoUppercaseInput );
			else
				userState.remove( key );
	}

	// AutoFocusInput

	public String getAutoFocusInputKey( String captchaId )
	{
		return "BDC_autoFocusInput_" + captchaId;
	}

	public void loadAutoFocusInput( Captcha captcha, String captchaId )
	{
		String key = getAutoFocusInputKey( captchaId );
		if( userState != null && userState.contains( key ) )
			captcha.setAutoFocusInput( (Boolean) userState.load( key ) );
	}

	public void saveAutoFocusInput( String captchaId, boolean autoFocusInput )
	{
		String key = getAutoFocusInputKey( captchaId );
		if( userState != null )
			if( captchaConfiguration.isAutoFocusInput() != autoFocusInput )
				userState.save( key, autoFocusInput );
			else
				userState.remove( key );
	}

	// AutoClearInput

	public String getAutoClearInputKey( String captchaId )
	{
		return "BDC_autoClearInput_" + captchaId;
	}

	public void loadAutoClearInput( Captcha captcha, String captchaId )
	{
		String key = getAutoClearInputKey( captchaId );
		if( userState != null && userState.contains( key ) )
			captcha.setAutoClearInput( (Boolean) userState.load( key ) );
	}

	public void saveAutoClearInput( String captchaId, boolean autoClearInput )
	{
		String key = getAutoClearInputKey( captchaId );
		if( userState != null )
			if( captchaConfiguration.isAutoClearInput() != autoClearInput )
				userState.save( key, autoClearInput );
			else
				userState.remove( key );
	}

	// AutoReloadExpiredCaptchas

	public String getAutoReloadExpiredCaptchasKey( String captchaId )
	{
		return "BDC_autoReloadExpiredCaptchas_" + captchaId;
	}

	public void loadAutoReloadExpiredCaptchas( Captcha captcha, String captchaId )
	{
		String key = getAutoReloadExpiredCaptchasKey( captchaId );
		if( userState != null && userState.contains( key ) )
			captcha.setAutoReloadExpiredCaptchas( (Boolean) userState.load( key ) );
	}

	public void saveAutoReloadExpiredCaptchas( String captchaId, boolean autoReloadExpiredCaptchas )
	{
		String key = getAutoReloadExpiredCaptchasKey( captchaId );
		if( userState != null )
			if( captchaConfiguration.isAutoReloadExpiredCaptchas() != autoReloadExpiredCaptchas )
				userState.save( key, autoReloadExpiredCaptchas );
			else
				userState.remove( key );
	}

	// AutoReloadTimeout

	public String getAutoReloadTimeoutKey( String captchaId )
	{
		return "BDC_autoReloadTimeout_" + captchaId;
	}

	public void loadAutoReloadTimeout( Captcha captcha, String captchaId )
	{
		String key = getAutoReloadTimeoutKey( captchaId );
		if( userState != null && userState.contains( key ) )
			captcha.setAutoReloadTimeout( (Integer) userState.load( key ) );
	}

	/**
	 * With a configured reload timeout of 7200, saving 3600 stores 3600 and saving 7200 removes
	 * the entry. The autoboxed Integer matches the cast in loadAutoReloadTimeout.
	 */
	public void saveAutoReloadTimeout( String captchaId, int autoReloadTimeout )
	{
		String key = getAutoReloadTimeoutKey( captchaId );
		if( userState != null )
			if( captchaConfiguration.getAutoReloadTimeout() != autoReloadTimeout )
				userState.save( key, autoReloadTimeout );
			else
				userState.remove( key );
	}

	// SoundStartDelay

	public String getSoundStartDelayKey( String captchaId )
	{
		return "BDC_soundStartDelay_" + captchaId;
	}

	public void loadSoundStartDelay( Captcha captcha, String captchaId )
	{
		String key = getSoundStartDelayKey( captchaId );
		if( userState != null && userState.contains( key ) )
			captcha.setSoundStartDelay( (Integer) userState.load( key ) );
	}

	/**
	 * The delay follows the timeout pattern: an int is compared with the configured value and
	 * stored as an Integer only when it differs.
	 */
	public void saveSoundStartDelay( String captchaId, int soundStartDelay )
	{
		String key = getSoundStartDelayKey( captchaId );
		if( userState != null )
			if( captchaConfiguration.getSoundStartDelay() != soundStartDelay )
				userState.save( key, soundStartDelay );
			else
				userState.remove( key );
	}

	// RemoteScriptEnabled

	public String getRemoteScriptEnabledKey( String captchaId )
	{
		return "BDC_remoteScriptEnabled_" + captchaId;
	}

	public void loadRemoteScriptEnabled( Captcha captcha, String captchaId )
	{
		String key = getRemoteScriptEnabledKey( captchaId );
		if( userState != null && userState.contains( key ) )
			captcha.setRemoteScriptEnabled( (Boolean) userState.load( key ) );
	}

	public void saveRemoteScriptEnabled( String captchaId, boolean remoteScriptEnabled )
	{
		String key = getRemoteScriptEnabledKey( captchaId );
		if( userState != null )
			if( captchaConfiguration.isRemoteScriptEnabled() != remoteScriptEnabled )
				userState.save( key, remoteScriptEnabled );
			else
				userState.remove( key );
	}

	// JavaScriptRequired

	public String getJavaScriptRequiredKey( String captchaId )
	{
		// The prefix is written "javascript" in lower case, unlike the method name. Changing it
		// would leave entries stored under the old key unread.
		return "BDC_javascriptRequired_" + captchaId;
	}

	public void loadJavaScriptRequired( Captcha captcha, String captchaId )
	{
		String key = getJavaScriptRequiredKey( captchaId );
		if( userState != null && userState.contains( key ) )
			captcha.setJavaScriptRequired( (Boolean) userState.load( key ) );
	}

	public void saveJavaScriptRequired( String captchaId, boolean javaScriptRequired )
	{
		String key = getJavaScriptRequiredKey( captchaId );
		if( userState != null )
			if( captchaConfiguration.isJavaScriptRequired() != javaScriptRequired )
				userState.save( key, javaScriptRequired );
			else
				userState.remove( key );
	}

	// PC

	public String getPCKey( String captchaId )
	{
		return "BDC_pc_" + captchaId;
	}

	/**
	 * Like the code collection, this value passes through String.valueOf and
	 * Serialization.deserialize, and the result is cast to PC.
	 */
	public void loadPC( CaptchaBase captcha, String captchaId )
	{
		String key = getPCKey( captchaId );
		if( userState != null && userState.contains( key ) )
			captcha.setPC( (PC) Serialization.deserialize( String.valueOf( userState.load( key ) ) ) );
	}

	public void savePC( String captchaId, PC pc )
	{
		String key = getPCKey( captchaId );
		if( userState != null )
			if( pc != null )
				userState.save( key, Serialization.serialize( pc ) );
			else
				userState.remove( key );
	}

	// FrameworkType

	public String getFrameworkTypeKey( String captchaId )
	{
		return "BDC_frameworkType_" + captchaId;
	}

	public void loadFrameworkType( Captcha captcha, String captchaId )
	{
		String key = getFrameworkTypeKey( captchaId );
		if( userState != null && userState.contains( key ) )
			captcha.setFrameworkType( (FrameworkType) userState.load( key ) );
	}

	/**
	 * Any non-null framework type is stored without comparison with the configuration, so the
	 * entry stays until null is saved.
	 */
	public void saveFrameworkType( String captchaId, FrameworkType frameworkType )
	{
		String key = getFrameworkTypeKey( captchaId );
		if( userState != null )
			if( frameworkType != null )
				userState.save( key, frameworkType );
			else
				userState.remove( key );
	}

	// IsValid

	public boolean isValid( String captchaId )
	{
		String key = getCodeCollectionKey( captchaId );

		// With no provider, or when the code collection entry has been removed, this falls through
		// and returns false.
		if( userState != null &&
			userState.contains( key ) )
			return true;

		return false;
	}

	/**
	 * A public static field, set once when the class is loaded from
	 * StaticMemberPersistenceProvider.getInstance(). It is shared by every user of the class,
	 * apart from the per-instance userState.
	 */
	public static IPersistenceProvider cache =
		StaticMemberPersistenceProvider.getInstance();
}
