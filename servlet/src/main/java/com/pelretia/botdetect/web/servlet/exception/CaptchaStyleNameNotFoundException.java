package com.pelretia.botdetect.web.servlet.exception;

/**
 * Runtime exception for a captcha style name that cannot be found.
 */
public class CaptchaStyleNameNotFoundException extends RuntimeException {

    /**
     * Unchecked, so callers need not declare it; info becomes the message.
     */
    public CaptchaStyleNameNotFoundException(String info) {
        super(info);
    }
}
