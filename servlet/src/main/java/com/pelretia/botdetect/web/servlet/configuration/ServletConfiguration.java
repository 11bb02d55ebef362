/*
 * Base for servlet-backed configuration readers. It looks up context init parameters and context
 * attributes under names prefixed "BDC_", so getInitParameter("configFileLocation") reads
 * "BDC_configFileLocation".
 */
package com.pelretia.botdetect.web.servlet.configuration;

import javax.servlet.ServletContext;

public abstract class ServletConfiguration {
    private final ServletContext context;
    private static final String PARAM_PREFIX = "BDC_";

    public ServletConfiguration(ServletContext context) {
        this.context = context;
    }

    public String getInitParameter(String name) {
        return context.getInitParameter(PARAM_PREFIX + name);
    }

    public Object getAttribute(String name) {
        return context.getAttribute(PARAM_PREFIX + name);
    }
}
