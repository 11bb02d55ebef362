<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="f" uri="http://java.sun.com/jsf/core" %>
<%@ taglib prefix="h" uri="http://java.sun.com/jsf/html" %>
<%@ taglib prefix="captchaJsf" uri="https://captcha.pelretia.com/jsf" %>
<%@ taglib prefix="captcha" uri="https://captcha.pelretia.com/jsp" %>
<!DOCTYPE html>
<f:view>
<html>
<head>
  <title>JSF captcha components (JSP view)</title>
  <captcha:styleUrl/>
  <captcha:simpleStyleUrl/>
</head>
<body>
  <h1>JSF captcha components (JSP view)</h1>
  <h:form id="form" prependId="false">
    <captchaJsf:jsfCaptcha id="exampleJsfCaptcha" userInputID="captchaCode" codeLength="4"
        imageWidth="220" imageHeight="60" addCssInclude="false" binding="#{captchaBean.captcha}"/>
    <h:inputText id="captchaCode" value="#{captchaBean.captchaCode}"/>
    <captchaJsf:simpleJsfCaptcha id="jsfSimpleCaptcha" binding="#{captchaBean.simpleCaptcha}"/>
    <h:inputText id="simpleCaptchaCode" value="#{captchaBean.simpleCaptchaCode}"/>
    <h:commandButton id="validate" value="Validate" action="#{captchaBean.validate}"/>
  </h:form>
  <p id="captchaResult"><h:outputText value="#{captchaBean.captchaResult}"/></p>
  <p id="simpleCaptchaResult"><h:outputText value="#{captchaBean.simpleCaptchaResult}"/></p>
</body>
</html>
</f:view>
