/*
 * Builds random salts by drawing each character independently and uniformly from 62 letters and
 * digits, using one shared SecureRandom.
 */
package com.pelretia.botdetect;

import java.security.SecureRandom;

public final class RandomGenerator {

	private static final String CHARACTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
	private static final SecureRandom random = new SecureRandom();

	private RandomGenerator() {
	}

	/**
	 * A salt of the given number of ASCII letters and digits.
	 */
	public static String generateSalt(int length) {
		// A negative length throws NegativeArraySizeException here; a length of zero yields an
		// empty salt.
		StringBuilder sb = new StringBuilder(length);
		for (int i = 0; i < length; i++) {
			sb.append(CHARACTERS.charAt(random.nextInt(CHARACTERS.length())));
		}
		return sb.toString();
	}
}
