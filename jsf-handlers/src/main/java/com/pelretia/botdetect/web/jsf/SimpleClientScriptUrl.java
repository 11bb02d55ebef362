/*
 * Outputs nothing and reads nothing: encodeBegin, encodeEnd and decode are empty, so placing it in
 * a view changes neither the response nor its value.
 */
package com.pelretia.botdetect.web.jsf;

import java.io.IOException;

import javax.faces.component.UIOutput;
import javax.faces.context.FacesContext;

public class SimpleClientScriptUrl extends UIOutput {

    @Override
    public void encodeBegin(FacesContext context) throws IOException { }

    @Override
    public void encodeEnd(FacesContext context) { }

    @Override
    public void decode(FacesContext context) { }

    @Override
    public String getFamily() {
        return "com.pelretia.botdetect.web.jsf.simpleClientScriptUrl";
    }

}
