package com.pelretia.botdetect.web.jsf;

import com.pelretia.botdetect.internal.infrastructure.text.StringHelper;
import com.pelretia.botdetect.web.servlet.SimpleCaptcha;

import java.io.IOException;

import javax.faces.component.UIComponentBase;
import javax.faces.context.FacesContext;
import javax.faces.context.ResponseWriter;
import javax.faces.render.ResponseStateManager;
import javax.servlet.http.HttpServletRequest;

/**
 * A simple BotDetect CAPTCHA component for JSF.
 */
public class SimpleJsfCaptcha extends UIComponentBase
{
    /**
     * simple CAPTCHA component instance
     */
    SimpleCaptcha captcha;

    /*
     * Rendering
     */

    @Override
    public void encodeBegin(FacesContext context)
    {

    }

    /**
     * No request processing happens here; checking is done through validate.
     */
    @Override
    public void decode(FacesContext context)
    {

    }

    @Override
    public void encodeEnd(FacesContext context) throws IOException
    {
        // A fresh instance is loaded per render; unlike the full component, no properties are
        // applied, so it reflects only stored configuration.
        captcha = getCaptchaInstance(context);

        ResponseWriter responseWriter = context.getResponseWriter();
        responseWriter.write(captcha.getHtml());
    }

    @Override
    public String getRendererType()
    {
        return "com.pelretia.botdetect.web.jsf.simpleJsfCaptcha";
    }

    @Override
    public String getFamily()
    {
        return "com.pelretia.botdetect.web.jsf.simpleJsfCaptcha";
    }

    /**
     * Validates the user code string for a CAPTCHA component instance.
     * Returns false if called before form post.
     *
     * @param sCode submitted CAPTCHA code
     * @return true if CAPTCHA code is valid
     */
    public boolean validate(String sCode)
    {
        FacesContext context = getFacesContext();
        ResponseStateManager manager = context.getRenderKit().getResponseStateManager();

        // Before a postback there is no user input, so false is returned at once.
        if(!manager.isPostback(context))
        {
            return false;
        }

        // Reloaded by ID so validation does not depend on an earlier render in this request.
        captcha = getCaptchaInstance(context);
        return captcha.validate(sCode);
    }

    /**
     * Loads and returns a simple CAPTCHA instance matching the JSF captcha ID
     */
    private SimpleCaptcha getCaptchaInstance(FacesContext context)
    {
        String styleName = getId();

        // A null or empty component ID falls back to a fixed name, so every tag without an ID
        // shares the same CAPTCHA.
        if(!StringHelper.hasValue(styleName))
        {
            styleName = "defaultCaptcha";
        }

        return SimpleCaptcha.load((HttpServletRequest)context.getExternalContext().getRequest(), styleName);
    }

}
