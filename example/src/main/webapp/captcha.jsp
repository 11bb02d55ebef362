<%@ page contentType="text/html; charset=UTF-8" import="com.pelretia.botdetect.web.servlet.Captcha" %>
<%@ taglib prefix="captcha" uri="https://captcha.pelretia.com/jsp" %>
<!DOCTYPE html>
<html>
<head>
  <title>Traditional API captcha</title>
  <captcha:styleUrl/>
  <captcha:clientScriptUrl/>
</head>
<body>
  <h1>Traditional API captcha</h1>
<% if ("POST".equals(request.getMethod())) { %>
  <p id="result"><%= Captcha.load(request, "exampleCaptcha").validate() ? "valid" : "invalid" %></p>
<% } %>
  <form method="post" action="captcha.jsp">
    <captcha:captcha id="exampleCaptcha" userInputID="captchaCode"
        codeLength="4" imageWidth="220" imageHeight="60" addCssInclude="false"/>
    <label for="captchaCode">Retype the characters from the picture:</label>
    <input type="text" id="captchaCode" name="captchaCode"/>
    <input type="submit" value="Validate"/>
  </form>
</body>
</html>
