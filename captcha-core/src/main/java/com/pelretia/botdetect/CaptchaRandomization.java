package com.pelretia.botdetect;

import java.security.SecureRandom;

/**
 * Shares one SecureRandom. max must be at least min, or nextInt throws IllegalArgumentException.
 */
public final class CaptchaRandomization {

	private static final SecureRandom random = new SecureRandom();

	private CaptchaRandomization() {
	}

	/**
	 * A random length from min to max, both inclusive.
	 */
	public static int getRandomCodeLength(int min, int max) {
		// Example: min 4, max 6 gives nextInt(3), so 0 to 2, so 4 to 6.
		return min + random.nextInt(max - min + 1);
	}
}
