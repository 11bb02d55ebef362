/*
 * Tells validate whether a successful attempt consumes the code: SERVER does and CLIENT does not.
 */
package com.pelretia.botdetect.internal.core.captchacode.validation;

public enum ValidationAttemptOrigin {
	SERVER, CLIENT
}
