/*
 * Checks both example JSF views: the JSP one served under /faces and the Facelets one. Each holds
 * a traditional captcha on /botdetectcaptcha and a Simple API captcha on /simple-captcha-endpoint
 * in one form. Parameterized tests run the same checks on both views. Each test fetches the page,
 * reads the two ids from their hidden fields, and requests the images. It then posts the form back
 * with codes read through sessionCode for the traditional captcha and providerCode for the simple
 * one.
 */
package example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * The JSF views: jsf-captcha.jsp through the tag handlers, jsf-captcha.xhtml through the Facelets
 * components.
 */
class JsfCaptchaTest extends WebAppTest
{
    @BeforeAll
    static void startWebApp() throws Exception
    {
        start(null);
    }

    /**
     * The hidden field holds the traditional captcha's instance id or the simple captcha's captcha
     * id, both 32 hex characters.
     */
    static String id(String page, String captchaName)
    {
        return find("id=\"BDC_VCID_" + captchaName + "\" value=\"([0-9a-f]{32})\"", page);
    }

    /**
     * Posts the view's form back with the two codes; returns the two results it shows.
     */
    String[] submitForm(String view, String page, String code, String simpleCode) throws Exception
    {
        // JSF needs the form id, its validate button and the ViewState from this same page to
        // restore the view and run the action; each code is sent with its captcha's hidden id.
        String result = post(view, "form", "form", "validate", "Validate",
                "javax.faces.ViewState", find("name=\"javax.faces.ViewState\"[^>]*value=\"([^\"]*)\"", page),
                "BDC_VCID_exampleJsfCaptcha", id(page, "exampleJsfCaptcha"), "captchaCode", code,
                "BDC_VCID_jsfSimpleCaptcha", id(page, "jsfSimpleCaptcha"), "simpleCaptchaCode", simpleCode);
        // The two results come from the captchaResult and simpleCaptchaResult paragraphs; \w* also
        // matches an empty result.
        return new String[] { find("<p id=\"captchaResult\">(\\w*)</p>", result),
                find("<p id=\"simpleCaptchaResult\">(\\w*)</p>", result) };
    }

    @ParameterizedTest
    @ValueSource(strings = { "/faces/jsf-captcha.jsp", "/jsf-captcha.xhtml" })
    void viewRendersWholeWithCaptchasAndStylesheetLinks(String view) throws Exception
    {
        String page = text(view);
        String instanceId = id(page, "exampleJsfCaptcha");
        String captchaId = id(page, "jsfSimpleCaptcha");
        assertTrue(page.contains("href=\"/botdetectcaptcha?get=layout-stylesheet\""));
        assertTrue(page.contains("href=\"/simple-captcha-endpoint?get=layout-stylesheet\""));
        assertTrue(page.contains("/botdetectcaptcha?get=image&amp;c=exampleJsfCaptcha&amp;t=" + instanceId));
        assertTrue(page.contains("/botdetectcaptcha?get=sound&amp;c=exampleJsfCaptcha&amp;t=" + instanceId));
        assertTrue(page.contains("id=\"exampleJsfCaptcha_ReloadLink\""));
        assertTrue(page.contains("/simple-captcha-endpoint?get=image&amp;c=jsfSimpleCaptcha&amp;t=" + captchaId));
        assertTrue(page.contains("id=\"jsfSimpleCaptcha_ReloadLink\""));
        assertTrue(page.contains("name=\"javax.faces.ViewState\""));
        assertTrue(page.trim().endsWith("</html>"));
    }

    @ParameterizedTest
    @ValueSource(strings = { "/faces/jsf-captcha.jsp", "/jsf-captcha.xhtml" })
    void imagesAndSoundsLoadWithTheTagOptions(String view) throws Exception
    {
        String page = text(view);
        String instanceId = id(page, "exampleJsfCaptcha");
        String captchaId = id(page, "jsfSimpleCaptcha");
        // The command is appended as &get=, so c and t come first in these URLs.
        String captcha = "/botdetectcaptcha?c=exampleJsfCaptcha&t=" + instanceId;
        String simpleCaptcha = "/simple-captcha-endpoint?c=jsfSimpleCaptcha&t=" + captchaId;
        assertEquals(220, ImageIO.read(new ByteArrayInputStream(get(captcha + "&get=image").body())).getWidth());
        assertTrue(sessionCode("exampleJsfCaptcha", instanceId).matches("[A-Z0-9]{4}"));
        assertEquals("audio/x-wav", get(captcha + "&get=sound").headers().firstValue("Content-Type").orElse(""));
        // Only the traditional image's width is checked; for the simple captcha a readable image
        // is enough.
        assertTrue(ImageIO.read(new ByteArrayInputStream(get(simpleCaptcha + "&get=image").body())) != null);
        assertEquals("audio/x-wav", get(simpleCaptcha + "&get=sound").headers().firstValue("Content-Type").orElse(""));
    }

    @ParameterizedTest
    @ValueSource(strings = { "/faces/jsf-captcha.jsp", "/jsf-captcha.xhtml" })
    void formIsValidOnlyWithTheRightCode(String view) throws Exception
    {
        String page = text(view);
        get("/botdetectcaptcha?get=image&c=exampleJsfCaptcha&t=" + id(page, "exampleJsfCaptcha"));
        get("/simple-captcha-endpoint?get=image&c=jsfSimpleCaptcha&t=" + id(page, "jsfSimpleCaptcha"));
        // A right traditional code with a wrong simple code must give "valid invalid", so each
        // captcha is judged on its own.
        String[] results = submitForm(view, page, sessionCode("exampleJsfCaptcha", id(page, "exampleJsfCaptcha")),
                "X" + providerCode(id(page, "jsfSimpleCaptcha")));
        assertEquals("valid invalid", results[0] + " " + results[1]);

        // A fresh page gives new ids for the second round, now with an empty traditional code and
        // the right simple code.
        page = text(view);
        get("/botdetectcaptcha?get=image&c=exampleJsfCaptcha&t=" + id(page, "exampleJsfCaptcha"));
        get("/simple-captcha-endpoint?get=image&c=jsfSimpleCaptcha&t=" + id(page, "jsfSimpleCaptcha"));
        results = submitForm(view, page, "", providerCode(id(page, "jsfSimpleCaptcha")));
        assertEquals("invalid valid", results[0] + " " + results[1]);
    }

    @Test
    void clientScriptUrlsRenderNothing() throws Exception
    {
        // (?s) lets the pattern span lines; with the title, link elements and whitespace removed
        // the head must be empty, so no script elements were rendered.
        String head = find("(?s)<head[^>]*>(.*)</head>", text("/jsf-captcha.xhtml"));
        assertEquals("", head.replaceAll("<title>[^<]*</title>|<link [^>]*>|\\s", ""));
    }
}
