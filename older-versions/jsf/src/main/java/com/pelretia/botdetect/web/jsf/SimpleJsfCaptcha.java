package com.pelretia.botdetect.web.jsf;

import com.pelretia.botdetect.internal.infrastructure.text.StringHelper;
import com.pelretia.botdetect.web.servlet.SimpleCaptcha;

import java.io.IOException;

import javax.faces.component.UIComponentBase;
import javax.faces.context.FacesContext;
import javax.faces.context.ResponseWriter;
import javax.servlet.http.HttpServletRequest;

/**
 * Self-rendering JSF component that outputs the CAPTCHA markup and validates user input against
 * the same style's CAPTCHA instance.
 */
public class SimpleJsfCaptcha extends UIComponentBase {
    SimpleCaptcha captcha;
    /**
     * Style name from skin folder to be used.
     */
    private String styleName;

    /**
     * Sets the style name of the CAPTCHA.
     * @param styleName Style name from skin folder
     */
    public void setStyleName(final String styleName) {
        this.styleName = styleName;
    }

    /**
     * Does nothing; the HTML is written in encodeEnd().
     * @param context FacesContext
     */
    public void encodeBegin(FacesContext context) {
        // nothing to do here, implemented java HTML string output in encodeEnd()
    }

    /**
     * Does nothing; this component reads no request values.
     * @param context FacesContext
     */
    @Override
    public void decode(FacesContext context) {
        // nothing to do here, implemented java HTML string output in encodeEnd()
    }

    /**
     * Renders HTML to component view.
     * @param context FacesContext CAPTCHA instance is passed from.
     */
    @Override
    public void encodeEnd(FacesContext context) throws IOException {
        // The instance is loaded again on each render, so the field holds the one for the current
        // request.
        captcha = getCaptchaInstance(context);

        ResponseWriter writer = context.getResponseWriter();
        writer.write(captcha.getHtml());
    }

    @Override
    public String getRendererType() {
        // This must match the renderer registration. The tag handler passes a null renderer type,
        // so the component encodes itself.
        return "com.pelretia.botdetect.web.jsf.simpleJsfCaptcha";
    }

    @Override
    public String getFamily() {
        return "com.pelretia.botdetect.web.jsf.simpleJsfCaptcha";
    }

    /**
     * Checks if user input parameter matches captcha data represented by this component.
     * @param userInput - user input code (target for comparision with entered Captcha code).
     * @return true if correct code was provided by a user, otherwise false.
     */
    public boolean validate(String userInput) {
        FacesContext ctx = getFacesContext();
        //check if we are performing server postback (typing userinput)
        boolean isPostback = ctx.getRenderKit().getResponseStateManager().isPostback(ctx);
        // On an initial GET there is no submitted code to check, so validation always fails
        // without loading a CAPTCHA.
        if (!isPostback) {
            return false;
        }
        // The instance is loaded with the same style name used when rendering, so the code is
        // checked against the CAPTCHA the user saw.
        captcha = getCaptchaInstance(ctx);
        return captcha.validate(userInput);
    }

    /**
     * Resolves SimpleCaptcha instance by pre-configured settings (i.e. style name from tag
     * attributes) or takes default style if nothing else is set.
     * @param ctx Faces context
     * @return appropriate SimpleCaptcha instance
     */
    private SimpleCaptcha getCaptchaInstance(FacesContext ctx) {
        // if style is not set through component attribute instance,
        // fall back to the default style.
        if (!StringHelper.hasValue(styleName)) {
            // The fallback is stored in the field, so every later render and validate on this
            // component uses "defaultCaptcha" unless a style is set.
            styleName = "defaultCaptcha";
        }
        HttpServletRequest request = (HttpServletRequest) ctx.getExternalContext().getRequest();
        // The instance is resolved from the current request and style name, so render and validate
        // must share both to match.
        return SimpleCaptcha.load(request, styleName);
    }
}
