/*
 * Picks the help link text and URL a captcha shows when none is configured, and tells whether a
 * configured text is usable.
 */
package com.pelretia.botdetect.internal.support.helplink;

import com.pelretia.botdetect.internal.infrastructure.text.StringHelper;
import com.pelretia.botdetect.internal.support.i18n.Localization;

public final class HelpLinkHelper {

	private HelpLinkHelper() {
	}

	/**
	 * A short text for narrow images, a longer one from 150 px on.
	 */
	public static String getDefaultHelpLinkText(int imageWidth) {
		// Width 149 gives "Captcha"; width 150 gives the longer text.
		return imageWidth < 150 ? "Captcha" : "What is this Captcha?";
	}

	public static String getDefaultHelpLinkUrl(Localization localization) {
		return localization.getHelpLinkUrl();
	}

	public static boolean isValidCustomHelpLinkText(String helpLinkText) {
		// A null or whitespace-only text counts as invalid.
		return StringHelper.hasValue(helpLinkText);
	}
}
