/*
 * JSF component that writes captcha markup when rendered and checks a user's answer on postback.
 * Rendering and validation each load a SimpleCaptcha from the current servlet request under the
 * style name, then store it in the captcha field.
 */
package com.pelretia.botdetect.web.jsf;

import com.pelretia.botdetect.internal.infrastructure.text.StringHelper;
import com.pelretia.botdetect.web.servlet.SimpleCaptcha;

import java.io.IOException;

import javax.faces.component.UIComponentBase;
import javax.faces.context.FacesContext;
import javax.faces.context.ResponseWriter;
import javax.servlet.http.HttpServletRequest;

public class SimpleJsfCaptcha extends UIComponentBase {

    /**
     * Replaced by each render or validation with the instance loaded for that request.
     */
    SimpleCaptcha captcha;

    private String styleName;

    public void setStyleName(String styleName) {
        this.styleName = styleName;
    }

    public boolean validate(String userInput) {
        FacesContext facesContext = getFacesContext();

        // An initial page request always fails validation without consulting the captcha.
        if (!facesContext.isPostback()) {
            return false;
        }

        captcha = getCaptchaInstance(facesContext);

        return captcha.validate(userInput);
    }

    private SimpleCaptcha getCaptchaInstance(FacesContext facesContext) {
        // The fallback is written back to the field, so later calls reuse it.
        if (!StringHelper.hasValue(styleName)) {
            styleName = "defaultCaptcha";
        }

        return SimpleCaptcha.load((HttpServletRequest) facesContext.getExternalContext().getRequest(), styleName);
    }

    public void encodeEnd(FacesContext context) throws IOException {
        captcha = getCaptchaInstance(context);

        ResponseWriter writer = context.getResponseWriter();

        // write, unlike writeText, sends the captcha markup unescaped.
        writer.write(captcha.getHtml());
    }

    public String getRendererType() {
        return "com.pelretia.botdetect.web.jsf.simpleJsfCaptcha";
    }

    public String getFamily() {
        return "com.pelretia.botdetect.web.jsf.simpleJsfCaptcha";
    }
}
