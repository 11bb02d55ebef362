/*
 * Drives the Simple API captcha over HTTP against the example application. The page embeds a
 * 32-hex captcha id, the handler serves the commands for that id, and codes are read from the
 * persistence provider with providerCode. Unlike the traditional captcha, it also offers html and
 * base64-image-string commands. It sends extra headers on the image and has a form that accepts a
 * right code only once.
 */
package example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.net.http.HttpResponse;
import java.util.Base64;

import javax.imageio.ImageIO;
import javax.sound.sampled.AudioSystem;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The Simple API captcha of simple-captcha.jsp, through the JSP tags, WEB-INF/botdetect.xml
 * (HSQLDB) and SimpleCaptchaServlet.
 */
class SimpleCaptchaTest extends WebAppTest
{
    static final String PAGE = "/simple-captcha.jsp";
    static final String HANDLER = "/simple-captcha-endpoint";

    @BeforeAll
    static void startWebApp() throws Exception
    {
        start(null);
    }

    String open() throws Exception
    {
        return open(PAGE, "exampleSimpleCaptcha");
    }

    HttpResponse<byte[]> command(String command, String captchaId) throws Exception
    {
        // c carries the captcha style name and t the captcha id.
        return get(HANDLER + "?get=" + command + "&c=exampleSimpleCaptcha&t=" + captchaId);
    }

    String submit(String captchaId, String code) throws Exception
    {
        return submit(PAGE, "exampleSimpleCaptcha", captchaId, code);
    }

    @Test
    void pageAndHtmlCommandRenderTheCaptchaMarkup() throws Exception
    {
        String page = text(PAGE);
        String captchaId = find("id=\"BDC_VCID_exampleSimpleCaptcha\" value=\"([0-9a-f]{32})\"", page);
        assertTrue(page.contains("<link type=\"text/css\" rel=\"stylesheet\" href=\"/simple-captcha-endpoint?get=layout-stylesheet\""));
        assertTrue(page.contains("/simple-captcha-endpoint?get=image&amp;c=exampleSimpleCaptcha&amp;t=" + captchaId));

        // Without t, the html command makes a new captcha and returns its markup with a fresh id
        // inside a div. The Content-Type is compared without spaces and in lowercase.
        HttpResponse<byte[]> html = get(HANDLER + "?get=html&c=exampleSimpleCaptcha");
        assertEquals("text/html;charset=utf-8", html.headers().firstValue("Content-Type").orElse("").replace(" ", "").toLowerCase());
        assertTrue(new String(html.body()).matches("(?s)<div>.*id=\"BDC_VCID_exampleSimpleCaptcha\" value=\"[0-9a-f]{32}\".*</div>"));
        // An unknown style name answers 400 and names that style in the body.
        HttpResponse<byte[]> unknown = get(HANDLER + "?get=html&c=noSuchStyle");
        assertEquals(400, unknown.statusCode());
        assertTrue(new String(unknown.body()).contains("noSuchStyle"));
    }

    @Test
    void imageAndBase64ImageCarryTheConfiguredHeaders() throws Exception
    {
        String captchaId = open();
        HttpResponse<byte[]> image = command("image", captchaId);
        assertEquals("image/jpeg", image.headers().firstValue("Content-Type").orElse(""));
        // The CORS and X-Captcha-Example headers come with the image command, while
        // base64-image-string below goes without X-Captcha-Example.
        assertEquals("*", image.headers().firstValue("Access-Control-Allow-Origin").orElse(""));
        assertEquals("image", image.headers().firstValue("X-Captcha-Example").orElse(""));
        BufferedImage picture = ImageIO.read(new ByteArrayInputStream(image.body()));
        assertEquals(220, picture.getWidth());
        assertEquals(60, picture.getHeight());
        assertTrue(providerCode(captchaId).matches("[A-Z0-9]{4}"));

        HttpResponse<byte[]> base64 = command("base64-image-string", captchaId);
        assertTrue(base64.headers().firstValue("X-Captcha-Example").isEmpty());
        String dataUri = new String(base64.body());
        assertTrue(dataUri.startsWith("data:image/jpeg;base64,"));
        // 23 is the length of "data:image/jpeg;base64,", so the rest decodes to the same
        // 220-pixel-wide JPEG.
        picture = ImageIO.read(new ByteArrayInputStream(Base64.getDecoder().decode(dataUri.substring(23))));
        assertEquals(220, picture.getWidth());
    }

    @Test
    void soundIsAWaveOfTheCodeWithRangesAndDownloadName() throws Exception
    {
        String captchaId = open();
        command("image", captchaId);
        HttpResponse<byte[]> sound = command("sound", captchaId);
        assertEquals("audio/x-wav", sound.headers().firstValue("Content-Type").orElse(""));
        assertTrue(sound.headers().firstValue("Content-Disposition").orElse("").startsWith("attachment; filename="));
        assertTrue(AudioSystem.getAudioInputStream(new ByteArrayInputStream(sound.body())).getFrameLength() > 0);

        // d=1 removes the download name, and a ranged request from an iPhone user agent returns
        // exactly bytes 0 to 99 with status 206.
        assertTrue(get(HANDLER + "?get=sound&c=exampleSimpleCaptcha&t=" + captchaId + "&d=1").headers()
                .firstValue("Content-Disposition").isEmpty());
        HttpResponse<byte[]> part = get(HANDLER + "?get=sound&c=exampleSimpleCaptcha&t=" + captchaId, "Range",
                "bytes=0-99", "User-Agent", "Mozilla/5.0 (iPhone; CPU iPhone OS 16_0 like Mac OS X)");
        assertEquals(206, part.statusCode());
        assertEquals(100, part.body().length);
        assertTrue(part.headers().firstValue("Content-Range").orElse("").matches("bytes 0-99/\\d+"));
    }

    @Test
    void validationResultPAndScriptIncludeAnswerForTheCaptcha() throws Exception
    {
        String captchaId = open();
        command("image", captchaId);
        String right = providerCode(captchaId);
        assertEquals("true", new String(get(HANDLER + "?get=validation-result&c=exampleSimpleCaptcha&t=" + captchaId + "&i=" + right).body()));
        // A leading X makes the code wrong, so the same captcha id answers true for the right code
        // and false for this one.
        assertEquals("false", new String(get(HANDLER + "?get=validation-result&c=exampleSimpleCaptcha&t=" + captchaId + "&i=X" + right).body()));
        assertTrue(new String(command("p", captchaId).body()).matches("\\{\"sp\":\"\\d+\",\"hs\":\"[0-9a-f]{32}\"\\}"));
        String script = new String(command("script-include", captchaId).body());
        // This script calls BotDetect.init in lowercase, where the traditional captcha's calls
        // BotDetect.Init.
        assertTrue(script.contains("BotDetect.init(") && script.contains(captchaId), script);
    }

    @Test
    void stylesheetIconsAndUnknownCommandAreServed() throws Exception
    {
        assertStylesheetAndIcons(HANDLER);
        assertEquals("unknown command", new String(get(HANDLER + "?get=nothing").body()));
    }

    @Test
    void badCaptchaIdAnswers400() throws Exception
    {
        // A four-digit id like "0123" is refused with 400, while the page issues 32-hex ids.
        assertEquals(400, command("image", "0123").statusCode());
    }

    @Test
    void formAcceptsTheRightCodeOnceOnly() throws Exception
    {
        String captchaId = open();
        command("image", captchaId);
        assertEquals("invalid", submit(captchaId, "X" + providerCode(captchaId)));
        captchaId = open();
        command("image", captchaId);
        assertEquals("invalid", submit(captchaId, ""));
        captchaId = open();
        command("image", captchaId);
        String right = providerCode(captchaId);
        // The lowercased right code passes, then the same code fails, because a validated code is
        // spent.
        assertEquals("valid", submit(captchaId, right.toLowerCase()));
        assertEquals("invalid", submit(captchaId, right));
    }
}
