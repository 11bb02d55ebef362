package com.pelretia.botdetect.web.jsf;

import javax.faces.component.UIComponent;
import javax.faces.webapp.UIComponentELTag;

/**
 * JSP tag handler that creates the CAPTCHA component and copies the styleName tag attribute onto
 * it.
 */
public class SimpleJsfCaptchaHandler extends UIComponentELTag {
      private String styleName;

      /**
       * Sets a style name from skin folder to a Captcha component.
       * @param styleName skin style name
       */
      public void setStyleName(final String styleName) {
          this.styleName = styleName;
      }

      /**
       * Sets all properties of this UI Component object.
       * @param component javax.faces.component.UIComponent
       */
      @Override
      protected void setProperties(final UIComponent component) {
          super.setProperties(component);
          // The attribute is copied only when the tag sets it. Otherwise the component keeps its
          // own value and falls back to its default style.
          if (styleName != null) {
              // JSF routes an attributes-map put to the component's matching property setter, here
              // setStyleName().
              component.getAttributes().put("styleName", styleName);
          }
      }

      @Override
      public String getComponentType() {
          return "com.pelretia.botdetect.web.jsf.simpleJsfCaptcha";
      }

      @Override
      public String getRendererType() {
          // A null renderer type makes the component render itself through its own encodeEnd().
          return null;
      }
  }
