package com.pelretia.botdetect.internal.support.i18n;

import java.io.Serializable;
import java.util.Locale;

/**
 * Captcha texts for a locale. English texts serve every locale; the locale string is kept as given.
 */
public class Localization implements Serializable {

	private static final long serialVersionUID = 1L;
	private final String locale;

	public Localization(String locale) {
		// Null is accepted; it then has no localized pronunciation.
		this.locale = locale;
	}

	public String getLocale() {
		return this.locale;
	}

	public String getImageTooltip() {
		return "Retype the characters from the picture";
	}

	public String getSoundTooltip() {
		return "Speak the code";
	}

	public String getReloadTooltip() {
		return "Change the code";
	}

	public String getHelpLinkUrl() {
		return "https://en.wikipedia.org/wiki/CAPTCHA";
	}

	/**
	 * The code is spoken by an English voice, so only English locales have a pronunciation.
	 */
	public boolean isLocalizedPronunciationAvailable() {
		// Locale.US keeps lowercasing independent of the default locale; "EN-gb" and "en" match,
		// "fr" does not.
		return this.locale != null && this.locale.toLowerCase(Locale.US).startsWith("en");
	}
}
