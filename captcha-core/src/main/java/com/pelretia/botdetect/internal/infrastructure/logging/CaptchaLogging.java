/*
 * Logs exceptions as SEVERE through java.util.logging, but only while one static switch is on.
 * Each constructor call sets that switch for every caller, so the instance built last decides.
 */
package com.pelretia.botdetect.internal.infrastructure.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Error logging through java.util.logging. Constructing an instance sets the shared switch.
 */
public class CaptchaLogging {

	/**
	 * Volatile, so a switch set on one thread is seen by the others; logging is off until an
	 * instance is built.
	 */
	private static volatile boolean enabled = false;

	public CaptchaLogging(boolean enabled) {
		CaptchaLogging.enabled = enabled;
	}

	public static void logError(String className, String method, Throwable exception) {
		if (enabled) {
			// The logger is named after className, and the message is String.valueOf of the
			// exception, which is "null" for a null exception.
			Logger.getLogger(className).logp(Level.SEVERE, className, method, String.valueOf(exception), exception);
		}
	}
}
