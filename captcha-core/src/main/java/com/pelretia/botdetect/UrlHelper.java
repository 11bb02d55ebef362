package com.pelretia.botdetect;

public final class UrlHelper {

	private UrlHelper() {
	}

	/**
	 * Trims a URL set by the user; a leading "~/" (the application root) becomes "/". Null or
	 * blank gives null, so the default URL applies.
	 */
	public static String resolveUserSetUrl(String url) {
		if (url == null || url.trim().isEmpty()) {
			return null;
		}
		String result = url.trim();
		if (result.startsWith("~/")) {
			// Only the tilde is dropped: "~/help" gives "/help", and a bare "~" stays as it is.
			result = result.substring(1);
		}
		return result;
	}
}
