package com.pelretia.botdetect.web.jsp;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

/**
 * JSP Tag for the client side Captcha library; writes no output.
 */
public class ClientScriptUrl extends TagSupport {

    private static final long serialVersionUID = 1L;

    @Override
    public int doEndTag() throws JspException {
        // Nothing is written to the page; the tag only returns its status.
        return 0;
    }

}
