/*
 * Counts repeated captcha requests under a key built from the request's c, t and d parameters and
 * flags the key as an obvious bot once its count passes the configured limit. recordRequest adds
 * to the count and isObviousBotAttempt reads it. Both take the key from the request given to the
 * constructor through getCaptchaRequestId. Both share one static store: when it is null, recording
 * does nothing and checks return false.
 */
package com.pelretia.botdetect.web.servlet;

import com.pelretia.botdetect.configuration.ISimpleCaptchaConfiguration;
import com.pelretia.botdetect.internal.infrastructure.text.StringHelper;
import com.pelretia.botdetect.persistence.StaticMemberPersistenceProvider;

import javax.servlet.http.HttpServletRequest;

public class SimpleCaptchaRequestValidator
{

    /**
     * One store is shared by every instance, so requests on all threads update the same counts,
     * which is why recordRequest locks on it.
     */
    private static StaticMemberPersistenceProvider cache = StaticMemberPersistenceProvider.getInstance();

    private HttpServletRequest request;
    private ISimpleCaptchaConfiguration captchaConfiguration;

    public SimpleCaptchaRequestValidator(HttpServletRequest request, ISimpleCaptchaConfiguration captchaConfiguration)
    {
        this.request = request;
        this.captchaConfiguration = captchaConfiguration;
    }

    /**
     * Parameters that are absent or have no value are skipped and the rest are joined with no
     * separator, so c=ab and d=7 give the prefix plus "ab7", and c=a,t=b gives the same key as
     * c=ab.
     */
    public String getCaptchaRequestId()
    {
        String captchaRequestId = "BDC_captchaRequestTracker_";

        String c = this.request.getParameter("c");
        if (StringHelper.hasValue(c)) {
            captchaRequestId += c;
        }

        String t = this.request.getParameter("t");
        if (StringHelper.hasValue(t)) {
            captchaRequestId += t;
        }

        String d = this.request.getParameter("d");
        if (StringHelper.hasValue(d)) {
            captchaRequestId += d;
        }

        return captchaRequestId;
    }

    public void recordRequest()
    {
        if (cache == null) {
            return;
        }

        String captchaRequestId = getCaptchaRequestId();
        // The load and the save are one step, so concurrent requests lose no count.
        synchronized (cache) {
            Object requestCountObject = cache.load(captchaRequestId);

            // A key not yet stored is saved as 1; a stored count is loaded, raised by one and
            // saved back.
            int numRequests = 0;
            if (requestCountObject != null) {
                try {
                    numRequests = (Integer)requestCountObject;
                    numRequests++;
                } catch (Exception e) {
                }
                cache.save(captchaRequestId, numRequests);
            } else {
                cache.save(captchaRequestId, 1);
            }
        }
    }

    public boolean isObviousBotAttempt(HttpServletRequest request)
    {
        if (cache == null) {
            return false;
        }

        String captchaRequestId = getCaptchaRequestId();
        Object requestCountObject = cache.load(captchaRequestId);

        int numRequests = 0;
        if (requestCountObject != null) {
            try {
                numRequests = (Integer)requestCountObject;
            } catch (Exception e) {
            }
            cache.save(captchaRequestId, numRequests);
        }

        boolean obviousBot = false;
        // The comparison is strict: with 3 allowed repeats, a count of 3 passes and a count of 4
        // is flagged.
        if (captchaConfiguration.getRequestFilterRepeatedRequestsAllowed() < numRequests) {
            obviousBot = true;
        }

        return obviousBot;
    }

}
