package com.pelretia.botdetect.web.servlet.configuration;

import javax.servlet.ServletContext;

public abstract class ConfigurationParameter {

    /**
     * Servlet context owning this parameters configuration
     */
    private ServletContext context;

    /**
     * Prefix name for context parameter
     */
    private static final String PARAM_PREFIX = "BDC_";

    /**
     * Constructor setting context
     * @param context ServletContext owner of this parameter configuration
     */
    public ConfigurationParameter(ServletContext context) {
        this.context = context;
    }

    /**
     * Returns content of the parameter with name <code>PARAM_PREFIX + parameterName</code>
     * @param parameterName name of the parameter
     * @return content of the parameter
     */
    public String getInitParameter(String parameterName) {
        // Names are looked up with the BDC_ prefix, so "CodeLength" reads context parameter
        // "BDC_CodeLength"; null returns when no such parameter is declared.
        return context.getInitParameter(PARAM_PREFIX + parameterName);
    }

}
