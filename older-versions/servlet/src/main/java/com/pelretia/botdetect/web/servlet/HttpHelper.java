package com.pelretia.botdetect.web.servlet;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Servlet API and HTTP helper methods
 */
public final class HttpHelper {
    
    private HttpHelper() {
    }


    /**
     * Tests if a remote host IPv4 address and the local host IPv4 address are
     * on the same machine.
     * 
     * @param request
     *            Reference to the client {@link HttpServletRequest} object.
     * @return True if the request comes from the local computer.
     */
    public static boolean isLocalRequest(HttpServletRequest request) {
        boolean ipOnTheSameMachine = false;
        
        try {
            if (request != null) {
                /* returns the IP address of the client or last proxy that sent the request */
                String clientIpAddress = request.getRemoteAddr();
                
                /* returns the Internet Protocol (IP) address of the interface on which the request was received */
                String localHostIpAddress = request.getLocalAddr();
                
                // Compares address strings only, so equivalent addresses written differently, such
                // as IPv6 forms, don't match. A null remote address is caught and yields false.
                ipOnTheSameMachine = clientIpAddress.equalsIgnoreCase(localHostIpAddress);
            }
            
        } catch (Exception e) {
            /* don't care */
        }

        return ipOnTheSameMachine;
    }


    /**
     * Client-side caching OFF, relaxed for SSL or encrypted requests
     */
    public static void smartDisallowCache(HttpServletRequest request,
                                          HttpServletResponse response) {
        /* check for the encryption flag */
        final String encrypt = request
                .getParameter("e");
        boolean encryptFlag = (encrypt != null);

        // The "e" parameter counts as encrypted whenever it is present, even if empty.
        if (request.isSecure() || encryptFlag) {
            /* SSL or encrypted request */
            disallowCacheSsl(response);
        } else {
            /* turn all caching off */
            disallowCache(response);
        }
    }


    /**
     * Client-side caching OFF
     */
    public static void disallowCache(HttpServletResponse response) {
        response.setHeader("Cache-Control",
                           "no-cache, no-store, must-revalidate");
        // Closes the connection after each uncached response.
        response.setHeader("Connection", "close");
        response.setDateHeader("Expires", -1);
        response.setHeader("Pragma", "no-cache");
    }


    /**
     * Client-side caching OFF for SSL requests
     */
    public static void disallowCacheSsl(HttpServletResponse response) {
        // In SSL mode, public caching is allowed while Expires still marks the content as already
        // stale.
        response.setHeader("Cache-Control", "public");
        response.setDateHeader("Expires", -1);
    }


    /**
     * Returns the standard HTTP 404 error
     */
    public static void badRequest(HttpServletResponse response, String errorMessage) {
        try {
            // Every failure, including bad input, is reported as 404, not 400.
            response
                    .sendError(HttpServletResponse.SC_NOT_FOUND, errorMessage);
            
        } catch (Exception e) {
            System.err.println("HttpHelper.badRequest:" + e);
        }
    }
}
