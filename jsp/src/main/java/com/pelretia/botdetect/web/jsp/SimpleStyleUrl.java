/*
 * Writes a stylesheet link for the simple Captcha layout into the page when the tag ends. It loads
 * the file configuration for the current request, wraps it in a SimpleCaptchaConfiguration, and
 * reads the backend host and servlet request path from it. It joins these into a handler path on a
 * relative URL set, then writes a stylesheet include for the URL returned by
 * SimpleCaptchaUrls.getLayoutStyleSheetUrl().
 */
package com.pelretia.botdetect.web.jsp;

import com.pelretia.botdetect.configuration.ISimpleCaptchaConfiguration;
import com.pelretia.botdetect.configuration.SimpleCaptchaFileConfiguration;
import com.pelretia.botdetect.web.HtmlHelper;
import com.pelretia.botdetect.web.SimpleCaptchaUrls;
import com.pelretia.botdetect.web.SimpleRelativeCaptchaUrls;
import com.pelretia.botdetect.web.servlet.configuration.SimpleCaptchaConfiguration;
import com.pelretia.botdetect.web.servlet.configuration.SimpleCaptchaFileConfigurationManager;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

/**
 * JSP Tag that outputs SimpleCaptcha style link tag on the page.
 *
 */
public class SimpleStyleUrl extends TagSupport {

    private static final long serialVersionUID = 1L;

    @Override
    public int doEndTag() throws JspException {
        try {
            // The cast needs an HttpServletRequest; any other request type throws
            // ClassCastException, which the IOException handler below does not catch.
            HttpServletRequest httpRequest = (HttpServletRequest) this.pageContext.getRequest();
            SimpleCaptchaFileConfiguration fileConfig = new SimpleCaptchaFileConfigurationManager(httpRequest).loadConfig();
            ISimpleCaptchaConfiguration config = new SimpleCaptchaConfiguration(httpRequest, fileConfig, null);
            
            String captchaHandlerHost = config.getYourAppBackendHostName();
            String captchaServletRequestPath = config.getServletRequestPath();
            SimpleRelativeCaptchaUrls relativeCaptchaUrls = new SimpleRelativeCaptchaUrls();
            // The handler path is plain string concatenation with no separator added. For example,
            // host "H" and path "/p" give "H/p", and a null host becomes the text "null".
            relativeCaptchaUrls.setCaptchaHandlerPath(captchaHandlerHost + captchaServletRequestPath);
            
            this.pageContext.getOut().write(HtmlHelper.stylesheetInclude(SimpleCaptchaUrls.getLayoutStyleSheetUrl()));

        } catch (IOException ex) {
            // Only write failures land here; they are logged, not rethrown.
            Logger.getLogger(SimpleStyleUrl.class.getName()).log(Level.SEVERE, null, ex);
        }

        return 0;
    }

}
