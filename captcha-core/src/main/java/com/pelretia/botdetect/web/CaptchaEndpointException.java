package com.pelretia.botdetect.web;

/**
 * Wraps an unexpected failure while the captcha servlet answers a request.
 */
public class CaptchaEndpointException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	/**
	 * The message is taken from the cause, and the cause keeps its stack trace.
	 */
	public CaptchaEndpointException(Throwable cause) {
		super(cause);
	}
}
