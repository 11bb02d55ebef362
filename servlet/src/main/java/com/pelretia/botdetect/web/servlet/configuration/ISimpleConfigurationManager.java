package com.pelretia.botdetect.web.servlet.configuration;

import com.pelretia.botdetect.configuration.SimpleCaptchaFileConfiguration;

/**
 * Single-method contract for producing a SimpleCaptchaFileConfiguration.
 */
public interface ISimpleConfigurationManager {
    /**
     * Loads the SimpleCaptcha configuration.
     *
     * @return reference on configured SimpleCaptchaFileConfiguration
     */
    public SimpleCaptchaFileConfiguration loadConfig();
}
