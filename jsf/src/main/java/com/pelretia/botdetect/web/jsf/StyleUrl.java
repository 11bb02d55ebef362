/*
 * Writes a stylesheet include tag for the CAPTCHA layout stylesheet when the component is
 * rendered. Each render builds a configuration from the current servlet request and takes its
 * servlet request path. It sets that path as the handler path on a new relative URL object, then
 * writes the include built from the static layout stylesheet URL. An IOException is logged rather
 * than rethrown, and nothing is written in that case.
 */
package com.pelretia.botdetect.web.jsf;

import com.pelretia.botdetect.configuration.ICaptchaConfiguration;
import com.pelretia.botdetect.web.CaptchaUrls;
import com.pelretia.botdetect.web.HtmlHelper;
import com.pelretia.botdetect.web.RelativeCaptchaUrls;
import com.pelretia.botdetect.web.servlet.configuration.CaptchaConfiguration;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.faces.component.UIOutput;
import javax.faces.context.FacesContext;
import javax.faces.context.ResponseWriter;
import javax.servlet.http.HttpServletRequest;

/**
 * A component wrapper for the CaptchaServlet LayoutStyleSheet URL.
 */
public class StyleUrl extends UIOutput
{
    @Override
    public void encodeBegin(FacesContext context) throws IOException
    {

    }

    @Override
    public void encodeEnd(FacesContext context)
    {
        ResponseWriter responseWriter = context.getResponseWriter();

        try
        {
            HttpServletRequest servletRequest = (HttpServletRequest)context.getExternalContext().getRequest();
            // A configuration is built from the request on every render. Unlike the simple
            // variant, no file configuration is loaded first.
            ICaptchaConfiguration config = new CaptchaConfiguration(servletRequest);

            String captchaHandlerAddr = config.getServletRequestPath();
            // Only the request path is used, with no host prefix. The RelativeCaptchaUrls instance
            // is discarded once the path is set.
            new RelativeCaptchaUrls().setCaptchaHandlerPath(captchaHandlerAddr);

            responseWriter.write(HtmlHelper.stylesheetInclude(CaptchaUrls.getLayoutStyleSheetUrl()));
        }
        catch (IOException ex)
        {
            // Only IOException is caught. It is logged at SEVERE and the render continues without
            // the stylesheet tag.
            Logger.getLogger(StyleUrl.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    @Override
    public void decode(FacesContext context)
    {
        // do not execute any request handling here
    }

    /**
     * Gets the family to which UIComponents presenting this renderer belongs.
     */
    @Override
    public String getFamily()
    {
        return "com.pelretia.botdetect.web.jsf.styleUrl";
    }

}
