<%@ page contentType="text/html; charset=UTF-8" %>
<!DOCTYPE html>
<html>
<head><title>Captcha examples</title></head>
<body>
  <h1>Captcha examples</h1>
  <ul>
    <li><a href="captcha.jsp">Traditional API captcha (JSP tags)</a></li>
    <li><a href="simple-captcha.jsp">Simple API captcha (JSP tags, botdetect.xml)</a></li>
    <li><a href="faces/jsf-captcha.jsp">JSF components in a JSP view (tag handlers)</a></li>
    <li><a href="jsf-captcha.xhtml">JSF components in a Facelets view</a></li>
  </ul>
</body>
</html>
