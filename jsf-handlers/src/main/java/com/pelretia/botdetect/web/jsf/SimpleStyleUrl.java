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
 * JSF component that writes the SimpleCaptcha layout stylesheet include.
 */
public class SimpleStyleUrl extends UIOutput {

    /**
     * Nothing is rendered at the start of the tag.
     *
     * @param context JSF FacesContext
     */
    @Override
    public void encodeBegin(FacesContext context) throws IOException {
    }

    /**
     * Writes the stylesheet include for the configured captcha handler path.
     *
     * @param context JSF FacesContext
     */
    @Override
    public void encodeEnd(FacesContext context) {

        ResponseWriter writer = context.getResponseWriter();
        ISimpleCaptchaConfiguration configuration;
        try {
            HttpServletRequest originRequest = (HttpServletRequest)context.getExternalContext().getRequest();
            SimpleCaptchaFileConfigurationManager configManager = new SimpleCaptchaFileConfigurationManager(originRequest);
            SimpleCaptchaFileConfiguration fileConfig = configManager.loadConfig();
            configuration = new SimpleCaptchaConfiguration(originRequest, fileConfig, null);

            String baseUrl = configuration.getBaseUrl();
            String captchaHandlerPath = configuration.getServletRequestPath();

            // Sets the handler path as base URL plus servlet path before the stylesheet URL is
            // read, so the layout URL points at the configured handler.
            new SimpleRelativeCaptchaUrls().setCaptchaHandlerPath(baseUrl + captchaHandlerPath);

            writer.write(HtmlHelper.stylesheetInclude(
                    SimpleCaptchaUrls.getLayoutStyleSheetUrl()));
        } catch (IOException ex) {
            // An I/O failure is only logged, so the page renders without the stylesheet rather
            // than failing.
            Logger.getLogger(SimpleStyleUrl.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * The component takes no input, so there is nothing to decode.
     *
     * @param context JSF FacesContext
     */
    @Override
    public void decode(FacesContext context) {
    }

    /*
     * Get component family
     */
    @Override
    public String getFamily() {
        // Also used as the component type in its tag declaration.
        return "com.pelretia.botdetect.web.jsf.simpleStyleUrl";
    }
}
