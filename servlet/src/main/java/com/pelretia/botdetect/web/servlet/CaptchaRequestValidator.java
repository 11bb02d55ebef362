package com.pelretia.botdetect.web.servlet;

import com.pelretia.botdetect.configuration.ICaptchaConfiguration;
import com.pelretia.botdetect.persistence.IPersistenceProvider;
import com.pelretia.botdetect.internal.infrastructure.text.StringHelper;
import com.pelretia.botdetect.web.servlet.persistence.CaptchaPersistence;

import javax.servlet.http.HttpServletRequest;

/**
 * Implements a way to track requests to the CAPTCHA image and sound
 * endpoints that is used to deflect simple bot attacks.
 */
public class CaptchaRequestValidator {

    private HttpServletRequest request;
    private ICaptchaConfiguration captchaConfiguration;

    /**
     * Creates a new instance of CaptchaRequestValidator.
     *
     * @param request the HTTP request from which the CAPTCHA image or sound
     *                parameters will be extracted
     * @param captchaConfiguration CAPTCHA configuration settings used to
     *                             validate the request.
     */
    public CaptchaRequestValidator(HttpServletRequest request, ICaptchaConfiguration captchaConfiguration) {
        this.request = request;
        this.captchaConfiguration = captchaConfiguration;
    }

    /**
     * Builds and returns the CAPTCHA request ID from the request parameters.
     *
     * @return the CAPTCHA request ID.
     * */
    public String getCaptchaRequestId() {
        // The tracking key is the prefix followed by the c, t and d parameters, joined with no
        // separators and skipping absent ones. For example, c="x", t="7" and no d give
        // "BDC_captchaRequestTracker_x7".
        String result = "BDC_captchaRequestTracker_"; // default tracking key

        String captchaId = request.getParameter("c");

        if (StringHelper.hasValue(captchaId)) {
            result += captchaId;
        }

        String randomToken = request.getParameter("t");

        if (StringHelper.hasValue(randomToken)) {
            result += randomToken;
        }

        String inPagePlaybackMark = request.getParameter("d");

        if (StringHelper.hasValue(inPagePlaybackMark)) {
            result += inPagePlaybackMark;
        }

        return result;
    }

    /**
     * Records the user request details used to validate subsequent requests
     * to the CAPTCHA request endpoints.
     * */
    public void recordRequest() {
        IPersistenceProvider provider = CaptchaPersistence.cache;

        // Without a cache provider no requests are tracked, and isObviousBotAttempt then always
        // returns false.
        if (provider == null) {
            return;
        }

        String requestId = getCaptchaRequestId();
        Object requestCountObject = null;
        int requestCount = 0;

        // The load and the save are one step, so concurrent requests lose no count.
        synchronized (provider) {
            requestCountObject = provider.load(requestId);

            // The stored count is unboxed from the cached Object and then incremented by one.
            if (requestCountObject != null) { // found an existing tracker, update
                try {
                    requestCount = (int)requestCountObject;
                    requestCount++;
                } catch (Exception e) {}

                provider.save(requestId, requestCount);
            } else { // create a new tracker
                // The first request for a key starts its tracker at 1.
                provider.save(requestId, 1);
            }
        }
    }

    /**
     * Determines if the user who sent the request is potentially an automated bot.
     * The result is determined based on the user request history available on the server.
     *
     * @param request the HTTP request.
     * @return <code>true</code> if the user that sent the request matches an automated bot as determined
     * by the captcha request validation and logic; otherwise <code>false</code>.
     * */
    public boolean isObviousBotAttempt(HttpServletRequest request) {
        IPersistenceProvider provider = CaptchaPersistence.cache;

        // Tracking is unavailable without a cache, so the request is never flagged.
        if (provider == null) {
            return false;
        }

        String requestId = getCaptchaRequestId();
        Object requestCountObject = null;
        int requestCount = 0;

        requestCountObject = provider.load(requestId);

        // A key with no tracker keeps requestCount at 0, so it is never flagged.
        if (requestCountObject != null) { // found an existing tracker
            try {
                requestCount = (int)requestCountObject;
            } catch (Exception e) {}

            provider.save(requestId, requestCount);
        }

        boolean result = false;

        int allowedCount = captchaConfiguration.getRequestFilterRepeatedRequestsAllowed();

        // The check is strictly greater than. With 2 allowed, a count of 2 passes and a count of 3
        // is flagged.
        if (allowedCount < requestCount) {
            result = true;
        }

        return result;
    }

}
