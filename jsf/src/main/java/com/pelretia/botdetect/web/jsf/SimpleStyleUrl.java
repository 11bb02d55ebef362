/*
 * Writes a stylesheet include tag for the simple CAPTCHA layout stylesheet during rendering. For
 * each render it loads the file-based global configuration for the request, builds a per-request
 * configuration from it, and joins the backend host name with the servlet request path. It then
 * sets that as the handler path on a new relative URL object and writes the include for the static
 * layout stylesheet URL. The handler path is set before the URL is read. An IOException is logged
 * rather than rethrown, and nothing is written in that case.
 */
package com.pelretia.botdetect.web.jsf;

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

import javax.faces.component.UIOutput;
import javax.faces.context.FacesContext;
import javax.faces.context.ResponseWriter;
import javax.servlet.http.HttpServletRequest;

/**
 * A component wrapper for the SimpleCaptchaServlet LayoutStyleSheet URL.
 */
public class SimpleStyleUrl extends UIOutput
{
    /**
     * Left empty; all output is produced in encodeEnd.
     */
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
            // The file configuration is loaded again on every render, using the current servlet
            // request.
            SimpleCaptchaFileConfiguration globalConfig = new SimpleCaptchaFileConfigurationManager(servletRequest).loadConfig();
            // The third constructor argument is passed as null.
            ISimpleCaptchaConfiguration config = new SimpleCaptchaConfiguration(servletRequest, globalConfig, null);

            String captchaHandlerHost = config.getYourAppBackendHostName();
            String captchaHandlerAddr = config.getServletRequestPath();

            // The host and path are concatenated with no separator added. A host of "backend" and
            // a path of "/captcha" give "backend/captcha". The SimpleRelativeCaptchaUrls instance
            // is not kept afterwards.
            new SimpleRelativeCaptchaUrls().setCaptchaHandlerPath(captchaHandlerHost + captchaHandlerAddr);
            responseWriter.write(HtmlHelper.stylesheetInclude(SimpleCaptchaUrls.getLayoutStyleSheetUrl()));
        }
        catch (IOException ex)
        {
            // Only IOException is caught. It is logged at SEVERE and swallowed, so the page keeps
            // rendering without the stylesheet tag. Other exceptions propagate.
            Logger.getLogger(SimpleStyleUrl.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Left empty, so the component reads nothing from submitted requests.
     */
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
        return "com.pelretia.botdetect.web.jsf.simpleStyleUrl";
    }

}
