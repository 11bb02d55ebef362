package com.pelretia.botdetect.web.jsf;

import com.pelretia.botdetect.internal.infrastructure.text.StringHelper;
import com.pelretia.botdetect.web.servlet.SimpleCaptcha;

import java.io.IOException;

import javax.faces.component.UIComponentBase;
import javax.faces.context.FacesContext;
import javax.servlet.http.HttpServletRequest;

/**
 * JSF component that renders the SimpleCaptcha UI.
 *
 */
public class SimpleJsfCaptcha extends UIComponentBase {

    /**
     * Holds the SimpleCaptcha loaded by the most recent validate() or encodeEnd() call; each of
     * those reloads it, so nothing carries over between requests.
     */
    SimpleCaptcha captcha;

    /**
     * Checks validation status of user input against the SimpleCaptcha instance
     * linked to this SimpleJsfCaptcha.
     *
     * @param captchaInput User CAPTCHA input
     * @return True if the input was valid, false otherwise
     */
    public boolean validate(String captchaInput) {
        FacesContext context = getFacesContext();
        // On a first (non-postback) request no form has been submitted, so validation always fails
        // without loading a captcha.
        if (!context.isPostback()) {
            return false;
        }

        captcha = getCaptchaInstance(context);
        return captcha.validate(captchaInput);
    }

    private SimpleCaptcha getCaptchaInstance(FacesContext context) {
        String styleName = getId();
        // A component without an id falls back to "defaultCaptcha", so all such components share
        // one captcha and must render and validate under the same name.
        if (!StringHelper.hasValue(styleName)) {
            styleName = "defaultCaptcha";
        }
        // The cast assumes a servlet container; under a non-servlet external context this throws
        // ClassCastException.
        return SimpleCaptcha.load((HttpServletRequest)context.getExternalContext().getRequest(), styleName);
    }

    /**
     * Encodes the rendered HTML using the getHtml() method of the associated
     * SimpleCaptcha instance
     *
     * @param context JSF FacesContext
     * @throws IOException
     */
    @Override
    public void encodeEnd(FacesContext context) throws IOException {
        captcha = getCaptchaInstance(context);
        context.getResponseWriter().write(captcha.getHtml());
    }

    @Override
    public String getRendererType() {
        // Must match the string the tag handler returns as its component type.
        return "com.pelretia.botdetect.web.jsf.simpleJsfCaptcha";
    }

    /*
     * Get component family
     */
    @Override
    public String getFamily() {
        return "com.pelretia.botdetect.web.jsf.simpleJsfCaptcha";
    }
}
