/*
 * Writes the HTML of a SimpleCaptcha when the tag closes, loading it from the request under a
 * style name given as a tag attribute.
 */
package com.pelretia.botdetect.web.jsp;

import com.pelretia.botdetect.internal.infrastructure.text.StringHelper;
import com.pelretia.botdetect.web.servlet.SimpleCaptcha;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.TagSupport;

/**
 * JSP tag that renders SimpleCaptcha HTML
 */
public class SimpleCaptchaTag extends TagSupport {

    private static final long serialVersionUID = 1L;

    public SimpleCaptchaTag() {
    }
    
    private String styleName;    

    @Override
    public int doEndTag() throws JspException {
        // When StringHelper.hasValue reports no value, the style name falls back to
        // defaultCaptcha. The fallback is stored in the field, so it stays on this instance until
        // setStyleName is called again.
        if(!StringHelper.hasValue(this.styleName))
            this.styleName = "defaultCaptcha";
        
        SimpleCaptcha captcha = SimpleCaptcha.load(this.pageContext.getRequest(), this.styleName);
        try {
            JspWriter out = this.pageContext.getOut();
            out.write(captcha.getHtml());
        } catch (IOException ex) {
            // Write failures are logged at SEVERE rather than rethrown, so the page continues
            // without the captcha markup.
            Logger.getLogger(SimpleCaptchaTag.class.getName()).log(Level.SEVERE, null, ex);
        }
        
        return 0;
    }

    /**
     * Setter for the styleName tag attribute; a missing value is replaced only at render time.
     */
    public void setStyleName(String styleName) {
        this.styleName = styleName;
    }
    
}
