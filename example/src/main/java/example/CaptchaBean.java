/*
 * Backs the example JSF form. JSF fills in the two captcha components and the two typed codes
 * through the setters, and the form action calls validate(). The view then reads back the text
 * results, which have getters only and are never set from outside.
 */
package example;

import com.pelretia.botdetect.web.jsf.JsfCaptcha;
import com.pelretia.botdetect.web.jsf.SimpleJsfCaptcha;

/**
 * Request bean of the JSF example views: the form's action validates each code through its
 * captcha component.
 */
public class CaptchaBean
{
    private JsfCaptcha captcha;
    private SimpleJsfCaptcha simpleCaptcha;
    private String captchaCode;
    private String simpleCaptchaCode;
    private String captchaResult;
    private String simpleCaptchaResult;

    public String validate()
    {
        // Both captchas are checked on every call, each result becoming "valid" or "invalid";
        // captcha and simpleCaptcha must already be set, or this line fails.
        captchaResult = captcha.validate(captchaCode) ? "valid" : "invalid";
        simpleCaptchaResult = simpleCaptcha.validate(simpleCaptchaCode) ? "valid" : "invalid";
        // A null outcome keeps JSF on the same view, so the page redisplays with both results.
        return null;
    }

    public JsfCaptcha getCaptcha()
    {
        return captcha;
    }

    public void setCaptcha(JsfCaptcha captcha)
    {
        this.captcha = captcha;
    }

    public SimpleJsfCaptcha getSimpleCaptcha()
    {
        return simpleCaptcha;
    }

    public void setSimpleCaptcha(SimpleJsfCaptcha simpleCaptcha)
    {
        this.simpleCaptcha = simpleCaptcha;
    }

    public String getCaptchaCode()
    {
        return captchaCode;
    }

    public void setCaptchaCode(String captchaCode)
    {
        this.captchaCode = captchaCode;
    }

    public String getSimpleCaptchaCode()
    {
        return simpleCaptchaCode;
    }

    public void setSimpleCaptchaCode(String simpleCaptchaCode)
    {
        this.simpleCaptchaCode = simpleCaptchaCode;
    }

    public String getCaptchaResult()
    {
        return captchaResult;
    }

    public String getSimpleCaptchaResult()
    {
        return simpleCaptchaResult;
    }
}
