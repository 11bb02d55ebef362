/*
 * Tag handler that has JSF create the component registered under the simpleJsfCaptcha type,
 * setting no attributes beyond the base tag's.
 */
package com.pelretia.botdetect.web.jsf;

import javax.faces.component.UIComponent;
import javax.faces.webapp.UIComponentELTag;

/**
 * JSF SimpleCaptcha tag handler
 *
 */
public class SimpleJsfCaptchaHandler extends UIComponentELTag {

    @Override
    protected void setProperties(UIComponent component) {
        super.setProperties(component);
    }

    @Override
    public String getComponentType() {
        return "com.pelretia.botdetect.web.jsf.simpleJsfCaptcha";
    }

    @Override
    public String getRendererType() {
        // A null renderer type leaves the component to encode its own output.
        return null;
    }
}
