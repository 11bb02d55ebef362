/*
 * Writes an HTML script include for the SimpleCaptcha client script when the tag closes. It loads
 * the file configuration for the current request and wraps it in a request-level configuration to
 * get the captcha handler path. It registers that path, then asks SimpleCaptchaUrls for the script
 * URL and writes the include through HtmlHelper.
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
 * JSP tag that renders the SimpleCaptcha JavaScript include.
 */
public class ClientScriptUrl extends TagSupport {

    private static final long serialVersionUID = 1L;

    
    public ClientScriptUrl() {
    }

    @Override
    public int doEndTag() throws JspException {
        // Only write failures are caught. An IOException is logged at SEVERE and the tag still
        // returns, so the page keeps rendering without the include.
        try {
            HttpServletRequest httpReq = (HttpServletRequest) this.pageContext.getRequest();
            // Configuration is loaded anew from the request on every render; the tag keeps none of
            // it between calls.
            SimpleCaptchaFileConfiguration fileConfig = new SimpleCaptchaFileConfigurationManager(httpReq).loadConfig();
            ISimpleCaptchaConfiguration config = new SimpleCaptchaConfiguration(httpReq, fileConfig, null);
            String captchaHandlerPath = config.getServletRequestPath();
            // The new instance is dropped at once. Keep this path assignment before the static URL
            // lookup on the next line.
            new SimpleRelativeCaptchaUrls().setCaptchaHandlerPath(captchaHandlerPath);
            this.pageContext.getOut().write(HtmlHelper.scriptInclude(SimpleCaptchaUrls.getScriptIncludeUrl()));
        } catch (IOException ex) {
            Logger.getLogger(ClientScriptUrl.class.getName()).log(Level.SEVERE, null, ex);
        }
        return 0;
    }
    
}
