/*
 * Reads the configuration file location from the servlet context attribute
 * "BDC_configFileLocation". It returns null when the attribute is unset, and a non-String
 * attribute makes the cast throw ClassCastException.
 */
package com.pelretia.botdetect.web.servlet.configuration;

import javax.servlet.ServletContext;

/**
 * Captcha config stored in servlet context attributes
 */
public class SimpleBotDetectConfigurationAttribute extends ServletConfiguration {
    public SimpleBotDetectConfigurationAttribute(ServletContext context) {
        super(context);
    }

    public String getConfigFileLocation() {
        return (String) getAttribute("configFileLocation");
    }
}
