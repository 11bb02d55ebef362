/*
 * Applies configured response headers for the CAPTCHA endpoints. Each public method calls
 * getCaptchaConfiguration, which loads the file configuration for the request and builds a new
 * configuration object from it. The three methods share no state, so each can be called on its own
 * and in any order. Together they cover the CORS origin header, the HTML content type and charset,
 * and user-defined headers matched to the requested resource type.
 */
package com.pelretia.botdetect.web.servlet;

import com.pelretia.botdetect.configuration.ISimpleCaptchaConfiguration;
import com.pelretia.botdetect.configuration.SimpleCaptchaFileConfiguration;
import com.pelretia.botdetect.configuration.sections.models.SimpleCaptchaResourceSectionData;
import com.pelretia.botdetect.internal.infrastructure.text.StringHelper;
import com.pelretia.botdetect.web.servlet.configuration.SimpleCaptchaConfiguration;
import com.pelretia.botdetect.web.servlet.configuration.SimpleCaptchaFileConfigurationManager;

import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class CaptchaEndpointConfig {

    public static void enableCors(HttpServletRequest request, HttpServletResponse response) {
        ISimpleCaptchaConfiguration captchaConfiguration = getCaptchaConfiguration(request);
        boolean enabled = captchaConfiguration.isAccessControlAllowOriginHeaderEnabled();
        String value = captchaConfiguration.getAccessControlAllowOriginHeaderValue();

        // The header is sent only when enabled; setHeader replaces any value already set under
        // that name.
        if (enabled) {
            response.setHeader("Access-Control-Allow-Origin", value);
        }
    }

    public static void addContentTypeTextHtmlCharsetHeader(HttpServletRequest request, HttpServletResponse response) {
        ISimpleCaptchaConfiguration captchaConfiguration = getCaptchaConfiguration(request);
        Boolean enabled = captchaConfiguration.isContentTypeTextHtmlCharsetHeaderEnabled();

        // A null setting means it was never configured, so the charset defaults to utf-8.
        if (enabled == null) {
            response.setContentType(String.format("text/html; charset=%s", "utf-8"));
        } else {
            String value = captchaConfiguration.getContentTypeTextHtmlCharsetHeaderValue();

            // If the setting is explicitly false, or the value is empty, no content type is set
            // here at all.
            if (enabled && StringHelper.hasValue(value)) {
                response.setContentType(String.format("text/html; charset=%s", value));
            }
        }
    }

    public static void addUserDefinedHttpHeaders(HttpServletRequest request, HttpServletResponse response) {
        ISimpleCaptchaConfiguration captchaConfiguration = getCaptchaConfiguration(request);
        List<SimpleCaptchaResourceSectionData> httpHeaderProperties = captchaConfiguration.getUserDefinedHttpHeaders();
        // With no "get" parameter, current is null and equals never matches, so no user-defined
        // header is added.
        String current = request.getParameter("get");

        for (SimpleCaptchaResourceSectionData data : httpHeaderProperties) {
            String requestType = data.getTargetRequestType();
            String name = data.getHttpHeaderName();
            String value = data.getHttpHeaderValue();

            if (requestType.equals(current)) {
                // addHeader appends rather than replaces, so entries sharing a name each add their
                // own value.
                response.addHeader(name, value);
            }
        }
    }

    private static ISimpleCaptchaConfiguration getCaptchaConfiguration(HttpServletRequest request) {
        SimpleCaptchaFileConfigurationManager configurationManager = new SimpleCaptchaFileConfigurationManager(request);
        SimpleCaptchaFileConfiguration fileConfiguration = configurationManager.loadConfig();
        return new SimpleCaptchaConfiguration(request, fileConfiguration,
                null);
    }

}
