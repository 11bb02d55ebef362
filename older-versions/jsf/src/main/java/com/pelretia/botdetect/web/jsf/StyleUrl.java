/*
 * Writes an HTML stylesheet link for the CAPTCHA layout styles into a JSF page. At render end,
 * encodeEnd loads the file configuration for the current servlet request and builds a
 * configuration from it. It then sets that configuration's servlet request path as the handler
 * path of a relative URL helper, and writes the link that HtmlHelper builds from
 * SimpleCaptchaUrls.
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

public class StyleUrl extends UIOutput {

    @Override
    public void encodeBegin(FacesContext context) throws IOException {
        //do nothing
    }

    @Override
    public void encodeEnd(FacesContext context) {
        // Only IOException is caught, whether from loading the configuration or from writing. It
        // is logged at SEVERE, so the page still renders, just without the stylesheet link.
        ResponseWriter writer = context.getResponseWriter();
        try {
            // The cast assumes a servlet container; in any other environment the
            // ClassCastException is not caught here.
            HttpServletRequest request = (HttpServletRequest) context.getExternalContext().getRequest();
            SimpleCaptchaFileConfiguration fileConfig = new SimpleCaptchaFileConfigurationManager(request).loadConfig();
            ISimpleCaptchaConfiguration config = new SimpleCaptchaConfiguration(request, fileConfig, null);
            String servletRequestPath = config.getServletRequestPath();
            SimpleRelativeCaptchaUrls captchaUrls = new SimpleRelativeCaptchaUrls();
            captchaUrls.setCaptchaHandlerPath(servletRequestPath);

            writer.write(HtmlHelper.stylesheetInclude(SimpleCaptchaUrls.getLayoutStyleSheetUrl()));
        } catch (IOException ex) {
            Logger.getLogger(StyleUrl.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    @Override
    public void decode(FacesContext context) {
        //do nothing
    }

    @Override
    public String getFamily() {
        // This family string separates this component from the script include component.
        return "com.pelretia.botdetect.web.jsf.styleUrl";
    }
}
