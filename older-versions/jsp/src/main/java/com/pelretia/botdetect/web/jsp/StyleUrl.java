/*
 * Writes an HTML stylesheet link for the SimpleCaptcha layout styles when the tag closes. It
 * follows the same steps as the script include tag. It loads the file configuration for the
 * current request and derives the captcha handler path from a request-level configuration. It
 * registers that path, then writes the layout stylesheet URL from SimpleCaptchaUrls through
 * HtmlHelper.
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
 * JSP tag that renders the SimpleCaptcha stylesheet include.
 */
public class StyleUrl extends TagSupport {

    private static final long serialVersionUID = 1L;

    
    public StyleUrl() {
    }

    @Override
    public int doEndTag() throws JspException {
        // Only IOException is handled. A failed write is logged and the tag returns normally, so
        // the page renders without the stylesheet link.
        try {
            HttpServletRequest httpReq = (HttpServletRequest) this.pageContext.getRequest();
            // Configuration is read from the request each time the tag renders; nothing is cached
            // on the tag.
            final SimpleCaptchaFileConfiguration fileConfig = new SimpleCaptchaFileConfigurationManager(httpReq).loadConfig();
            final ISimpleCaptchaConfiguration simpleCaptchaConfig = new SimpleCaptchaConfiguration(httpReq, fileConfig, null);
            String captchaHandlerPath = simpleCaptchaConfig.getServletRequestPath();
            // The instance is discarded immediately. Keep this path assignment ahead of the static
            // stylesheet URL lookup below.
            new SimpleRelativeCaptchaUrls().setCaptchaHandlerPath(captchaHandlerPath);
            this.pageContext.getOut().write(HtmlHelper.stylesheetInclude(SimpleCaptchaUrls.getLayoutStyleSheetUrl()));
                
        } catch (IOException ex) {
            Logger.getLogger(StyleUrl.class.getName()).log(Level.SEVERE, null, ex);
        }
        return 0;
    }
}
