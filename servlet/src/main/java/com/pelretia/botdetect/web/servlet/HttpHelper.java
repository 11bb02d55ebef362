package com.pelretia.botdetect.web.servlet;

import com.pelretia.botdetect.internal.infrastructure.text.StringHelper;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Utility class working with HTTP requests.
 */
public final class HttpHelper {

    /**
     * Default private constructor.
     */
	private HttpHelper(){
	}

    /**
     * Checks for localhost requests.
     *
     * @param request the HTTP servlet request
     * @return 'true' if this is local request
     */
    public static boolean isLocalRequest(final HttpServletRequest request) {
        boolean result = false;
        try {
            final String remoteAddr = request.getRemoteAddr();
            // The remote address is matched against the local host address and against every
            // address "localhost" resolves to. A lookup failure gives false.
            if (remoteAddr.equalsIgnoreCase(InetAddress.getLocalHost()
                    .getHostAddress())) {
                result = true;
            } else {
                final InetAddress[] allMyIps = InetAddress
                        .getAllByName("localhost");
                for (int i = 0; !result && i < allMyIps.length; i++) {
                    if (remoteAddr.equalsIgnoreCase(allMyIps[i]
                            .getHostAddress())) {
                        result = true;
                    }
                }
            }
        } catch (final Exception ignored) {
            // stop checking and return false
        }
        return result;
    }

    public static boolean isIPv4Address(final String str) {
        boolean result = false;
        try {
            if(StringHelper.hasValue(str)) {
                // getByName may do a DNS lookup when the string is not an IP literal.
                InetAddress inet = InetAddress.getByName(str);
                // The equality check rejects host names that resolve to IPv4 addresses, so only
                // IPv4 literals pass.
                result = inet.getHostAddress().equals(str)
                        && inet instanceof Inet4Address;
            }
        }
        catch (Exception ignored) {
        }
        return result;
    }

    public static boolean isIPv6Address(final String str) {
        boolean result = false;
        try {
            // Only an IPv6 literal holds a colon, so host names are never looked up here.
            if(StringHelper.hasValue(str) && str.indexOf(':') >= 0) {
                InetAddress inet = InetAddress.getByName(str);
                result =  inet instanceof Inet6Address;
            }
        }
        catch (Exception ignored) {
        }
        return result;
    }

    public static void smartDisallowCache(final HttpServletRequest request, final HttpServletResponse response) {
        // detect 'e' param
        final String captchaActionParam = request.getParameter("e");
        // Any 'e' parameter, or HTTPS, selects the SSL header set. Plain HTTP without 'e' gets the
        // full no-cache set.
        boolean ajaxRequest = captchaActionParam != null;
        if(ajaxRequest) {
            disallowCacheSsl(response);
        }
        else {
            boolean requestSecure = request.isSecure(); // protocol is https:
            if(requestSecure) {
                disallowCacheSsl(response);
            }
            else {
                disallowCache(response);
            }
        }
    }

    public static void disallowCache(final HttpServletResponse response) {
        response.setHeader("Cache-Control", "no-cache, no-store, must-revalidate"); // HTTP 1.1
        // Also closes the connection after each response.
        response.setHeader("Connection", "close");
        // -1 gives an Expires date in the past.
        response.setDateHeader("Expires", -1);
        response.setHeader("Pragma", "no-cache"); // HTTP 1.0
    }

    public static void disallowCacheSsl(final HttpServletResponse response) {
        response.setHeader("Cache-Control", "public");
        response.setDateHeader("Expires", -1);
    }

    /**
     * Sends 400 - Bad request error message to response caller.
     * @param response http servlet response
     * @param message short message visible to the client
     */
    public static void badRequest(final HttpServletResponse response, final String message) {
    	try {
            // sendError throws if the response is already committed. The exception is caught and
            // only printed.
            response.sendError(HttpServletResponse.SC_BAD_REQUEST, message);
        }
        catch(Exception e) {
    		System.err.println("HttpHelper.badRequest:" +e);
        }
    }

    public static void tooManyRequests(final HttpServletResponse response, final String message) {
        try {
            // 429 is written as a literal because HttpServletResponse has no constant for it.
            response.sendError(429, message);
        }
        catch(Exception e) {
            System.err.println("HttpHelper.tooManyRequests:" +e);
        }
    }

    /**
     * Sends 500 - Internal server error message to response caller.
     * @param response http servlet response
     * @param message short message visible to the client
     */
    public static void internalServerError(final HttpServletResponse response, final String message) {
    	try {
            response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, message);
        }
        catch(Exception e) {
    		System.err.println("HttpHelper.internalServerError:" +e);
        }
    }

    /**
     * Gets the name of the server with protocol: 'protocol://servername'
     * @param request HTTP servlet request
     * @return full server name with protocol and host
     */
    public static String getServerName(final HttpServletRequest request){
        final String serverName = request.getServerName();
        final String protocol = request.getScheme();
        return String.format("%s://%s", protocol, serverName);
    }
}
