package com.pelretia.botdetect.web.servlet;

import com.pelretia.botdetect.web.domain.DomainUrlHelper;

import java.net.MalformedURLException;
import java.net.URL;

import javax.servlet.http.HttpServletRequest;

/**
 * Cross-origin resource sharing (CORS) authentication request helper.
 */
public class CorsAuth {
    private final HttpServletRequest request;
    private final String frontEnd;
    private final String backEnd;

    /**
     * Throws MalformedURLException when the Referer header is missing or is not an absolute URL.
     */
    public CorsAuth(final HttpServletRequest request) throws MalformedURLException {
        this.request = request;
        // The front end is the Referer host. The back end is the server name of this request.
        frontEnd = new URL(request.getHeader("Referer")).getHost();
        backEnd = request.getServerName();
    }

    public String getFrontEnd() {
        return frontEnd;
    }

    public String getBackEnd() {
        return backEnd;
    }

    /**
     * Verifies that the front-end (requesting) host is the back end's IPv4 or IPv6 address.
     *
     * @return boolean value 'true' when the front-end host is an IP address equal to the back end's
     */
    public boolean isClientIpAllowed() {
        final boolean frontEndIsIpAddress = HttpHelper.isIPv4Address(frontEnd) || HttpHelper.isIPv6Address(frontEnd);
        return frontEndIsIpAddress && frontEnd.equalsIgnoreCase(backEnd);
    }

    /**
     * Verifies that front-end and back-end root domains match.
     *
     * @return boolean value 'true' when Captcha back-end and front-end root domains match
     */
    public boolean isClientDomainAllowed() {
        final String frontRootDomain = DomainUrlHelper.getRootDomain(frontEnd);
        // Exceptions from getRootDomain propagate to isClientAllowed, which turns them into false.
        return DomainUrlHelper.getRootDomain(backEnd).equals(frontRootDomain);
    }

    /**
     * Verifies that BotDetect Captcha back-end server is hosted on the same domain or IP address.
     * @return boolean value 'true' when both sides have matching locations
     */
    public boolean isClientAllowed() {
        // get request info
        final boolean isLocal = HttpHelper.isLocalRequest(request);
        // Local requests skip the other checks.
        if(isLocal) {
            return true; // local requests are always allowed
        }

        // validate and handle CORS request
        final boolean backEndIsIpAddress = HttpHelper.isIPv4Address(backEnd) || HttpHelper.isIPv6Address(backEnd);
        // An IP-literal back end uses the IP rule; any other back end uses the root-domain rule.
        // Any exception results in false.
        try {
            if(backEndIsIpAddress) {
                return isClientIpAllowed();
            }
            else {
                return isClientDomainAllowed();
            }
        }
        catch(final Exception ex) {
            // stop validation & return false
        }
        return false;
    }
}
