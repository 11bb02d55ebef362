package com.pelretia.botdetect.web.domain;

import java.util.Locale;

/**
 * Host name helpers.
 */
public final class DomainUrlHelper {

	private DomainUrlHelper() {
	}

	/**
	 * The last two labels of a host name, lower-cased: "www.Example.com" gives "example.com"; a
	 * host of one or two labels is returned whole.
	 */
	public static String getRootDomain(String host) {
		// Locale.ROOT keeps the result independent of the default locale, for example a Turkish
		// one.
		String domain = host.toLowerCase(Locale.ROOT);
		int last = domain.lastIndexOf('.');
		int start = last < 0 ? -1 : domain.lastIndexOf('.', last - 1);
		return domain.substring(start + 1);
	}
}
