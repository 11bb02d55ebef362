/*
 * Renders a simple Captcha widget when the tag ends. It picks a style name from the tag's id,
 * loads the SimpleCaptcha for that name and the current request, and writes the widget's HTML into
 * the page output.
 */
package com.pelretia.botdetect.web.jsp;

import com.pelretia.botdetect.internal.infrastructure.text.StringHelper;
import com.pelretia.botdetect.web.servlet.SimpleCaptcha;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

/**
 * JSP Tag to add a simple Captcha widget to a JSP page.
 */
public class SimpleCaptchaTag extends TagSupport {

    private static final long serialVersionUID = 1L;

    @Override
    public int doEndTag() throws JspException {
        String styleName = this.id;
        // An id that StringHelper.hasValue rejects falls back to the fixed style name
        // "defaultCaptcha", so a tag with no usable id still renders a widget.
        if(!StringHelper.hasValue(styleName)){
            styleName = "defaultCaptcha";
        }
        SimpleCaptcha captcha = SimpleCaptcha.load(pageContext.getRequest(), styleName);
        
        try {
            pageContext.getOut().write(captcha.getHtml());
        } catch (IOException ex) {
            // A failed write is logged at SEVERE and not rethrown, so the tag ends normally with
            // the widget missing.
            Logger.getLogger(SimpleCaptchaTag.class.getName()).log(Level.SEVERE, null, ex);
        }

        return 0;
    }

}
