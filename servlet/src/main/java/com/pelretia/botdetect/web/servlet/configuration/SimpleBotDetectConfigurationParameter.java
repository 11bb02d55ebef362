package com.pelretia.botdetect.web.servlet.configuration;

import javax.servlet.ServletContext;

/**
 * Captcha global parameters for Servlet version.
 * Global configuration params: same as context-param from web.xml
 */
public class SimpleBotDetectConfigurationParameter extends ServletConfiguration {
    public SimpleBotDetectConfigurationParameter(ServletContext context) {
        super(context);
    }

    /**
     * Reads the context init parameter BDC_configFileLocation. The result is null when the
     * deployment descriptor omits it.
     */
    public String getConfigFileLocation() {
        return getInitParameter("configFileLocation");
    }
}
