<%@ page contentType="text/html; charset=UTF-8" import="com.pelretia.botdetect.web.servlet.SimpleCaptcha" %>
<%@ taglib prefix="captcha" uri="https://captcha.pelretia.com/jsp" %>
<!DOCTYPE html>
<html>
<head>
  <title>Simple API captcha</title>
  <captcha:simpleStyleUrl/>
  <captcha:simpleClientScriptUrl/>
</head>
<body>
  <h1>Simple API captcha</h1>
<% if ("POST".equals(request.getMethod())) { %>
  <p id="result"><%= SimpleCaptcha.load(request, "exampleSimpleCaptcha").validate(request.getParameter("captchaCode")) ? "valid" : "invalid" %></p>
<% } %>
  <form method="post" action="simple-captcha.jsp">
    <captcha:simpleCaptcha id="exampleSimpleCaptcha"/>
    <label for="captchaCode">Retype the characters from the picture:</label>
    <input type="text" id="captchaCode" name="captchaCode"/>
    <input type="submit" value="Validate"/>
  </form>
</body>
</html>
