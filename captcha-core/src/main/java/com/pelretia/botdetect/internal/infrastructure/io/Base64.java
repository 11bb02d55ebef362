package com.pelretia.botdetect.internal.infrastructure.io;

/**
 * Standard Base64 alphabet with padding and no line breaks.
 */
public final class Base64 {

	private Base64() {
	}

	public static String encodeBytes(byte[] source) {
		return java.util.Base64.getEncoder().encodeToString(source);
	}

	/**
	 * Throws IllegalArgumentException when the text is not valid Base64.
	 */
	public static byte[] decode(String source) {
		// The basic decoder rejects line breaks and the URL-safe characters '-' and '_'.
		return java.util.Base64.getDecoder().decode(source);
	}
}
