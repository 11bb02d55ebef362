/*
 * Writes the stylesheet link for the Captcha layout into the page when the tag ends. It builds the
 * Captcha configuration from the current HTTP request and sets that configuration's servlet
 * request path as the handler path on a relative URL set. It then writes a stylesheet include for
 * the URL returned by CaptchaUrls.getLayoutStyleSheetUrl().
 */
package com.pelretia.botdetect.web.jsp;

import com.pelretia.botdetect.configuration.ICaptchaConfiguration;
import com.pelretia.botdetect.web.CaptchaUrls;
import com.pelretia.botdetect.web.HtmlHelper;
import com.pelretia.botdetect.web.RelativeCaptchaUrls;
import com.pelretia.botdetect.web.servlet.configuration.CaptchaConfiguration;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

/**
 * JSP Tag that outputs CaptchaStyle link tag on the page.
 *
 */
public class StyleUrl extends TagSupport {

    private static final long serialVersionUID = 1L;

    @Override
    public int doEndTag() throws JspException {
        try {
            // The cast assumes a servlet HTTP request; any other request type fails with
            // ClassCastException before anything is written.
            HttpServletRequest httpRequest = (HttpServletRequest) this.pageContext.getRequest();

            ICaptchaConfiguration config = new CaptchaConfiguration(httpRequest);
            
            String servletRequestPath = config.getServletRequestPath();
            RelativeCaptchaUrls relativeCaptchaUrls = new RelativeCaptchaUrls();
            relativeCaptchaUrls.setCaptchaHandlerPath(servletRequestPath);
            
            this.pageContext.getOut().write(HtmlHelper.stylesheetInclude(CaptchaUrls.getLayoutStyleSheetUrl()));
            
        } catch (IOException ex) {
            // An IOException from writing is logged at SEVERE and swallowed, so page rendering
            // continues without the link.
            Logger.getLogger(StyleUrl.class.getName()).log(Level.SEVERE, null, ex);
        }

        return 0;
    }

}
