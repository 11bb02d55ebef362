package com.pelretia.botdetect.web.jsf;

import java.io.IOException;

import javax.faces.component.UIOutput;
import javax.faces.context.FacesContext;

/**
 * A client script URL component for JSF; it renders no output.
 */
public class ClientScriptUrl extends UIOutput
{
    // rendering

    public void encodeBegin(FacesContext context) throws IOException
    {

    }

    /**
     * Nothing is written at either end of encoding, so placing this tag in a page adds no markup.
     */
    public void encodeEnd(FacesContext context)
    {

    }

    public void decode(FacesContext context)
    {

    }

    @Override
    public String getFamily()
    {
        // The family string must match the one registered for this component, or JSF cannot pair
        // it with a renderer.
        return "com.pelretia.botdetect.web.jsf.clientScriptUrl";
    }

}
