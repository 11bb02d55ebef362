/*
 * Drives the traditional captcha end to end over HTTP against the running example application. The
 * page embeds a 32-hex instance id, and the handler serves the image, sound, p, script-include and
 * validation-result commands for that id. Most tests open the page for a new id, request the
 * image, read that instance's code with sessionCode, and then check what the handler or the
 * submitted form answers. The application is started once for the whole class.
 */
package example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.net.http.HttpResponse;
import java.util.UUID;

import javax.imageio.ImageIO;
import javax.sound.sampled.AudioSystem;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The traditional captcha of captcha.jsp, through the JSP tags and CaptchaServlet.
 */
class CaptchaTest extends WebAppTest
{
    static final String PAGE = "/captcha.jsp";
    static final String HANDLER = "/botdetectcaptcha";

    @BeforeAll
    static void startWebApp() throws Exception
    {
        start(null);
    }

    String open() throws Exception
    {
        return open(PAGE, "exampleCaptcha");
    }

    /**
     * c names the captcha and t carries the instance id; the handler checks both, as
     * wrongCommandAndBadIdsAreRefused shows.
     */
    HttpResponse<byte[]> command(String command, String instanceId) throws Exception
    {
        return get(HANDLER + "?get=" + command + "&c=exampleCaptcha&t=" + instanceId);
    }

    String submit(String instanceId, String code) throws Exception
    {
        return submit(PAGE, "exampleCaptcha", instanceId, code);
    }

    @Test
    void pageRendersTheCaptchaMarkupAndStylesheetLink() throws Exception
    {
        String page = text(PAGE);
        // The instance id comes from the hidden BDC_VCID_ field and must reappear in the image and
        // sound URLs, where the markup escapes & as &amp;.
        String instanceId = find("id=\"BDC_VCID_exampleCaptcha\" value=\"([0-9a-f]{32})\"", page);
        assertTrue(page.contains("<link type=\"text/css\" rel=\"stylesheet\" href=\"/botdetectcaptcha?get=layout-stylesheet\""));
        assertTrue(page.contains("id=\"exampleCaptcha_CaptchaImage\""));
        assertTrue(page.contains("/botdetectcaptcha?get=image&amp;c=exampleCaptcha&amp;t=" + instanceId));
        assertTrue(page.contains("/botdetectcaptcha?get=sound&amp;c=exampleCaptcha&amp;t=" + instanceId));
        assertTrue(page.contains("id=\"exampleCaptcha_ReloadLink\""));
    }

    @Test
    void imageShowsACodeOfTheTagSettings() throws Exception
    {
        String instanceId = open();
        HttpResponse<byte[]> image = command("image", instanceId);
        assertEquals("image/jpeg", image.headers().firstValue("Content-Type").orElse(""));
        BufferedImage picture = ImageIO.read(new ByteArrayInputStream(image.body()));
        // The expected 220 by 60 size and the four-character code of capitals and digits are the
        // settings the page's captcha tag is expected to give.
        assertEquals(220, picture.getWidth());
        assertEquals(60, picture.getHeight());
        assertTrue(sessionCode("exampleCaptcha", instanceId).matches("[A-Z0-9]{4}"));
    }

    @Test
    void soundIsAWaveOfTheCodeWithRangesAndDownloadName() throws Exception
    {
        String instanceId = open();
        command("image", instanceId);
        HttpResponse<byte[]> sound = command("sound", instanceId);
        assertEquals("audio/x-wav", sound.headers().firstValue("Content-Type").orElse(""));
        assertTrue(sound.headers().firstValue("Content-Disposition").orElse("").matches("attachment; filename=captcha_[0-9a-f]{32}\\.wav"));
        assertTrue(AudioSystem.getAudioInputStream(new ByteArrayInputStream(sound.body())).getFrameLength() > 0);

        // With d=1 no Content-Disposition is sent, so there is no download name.
        assertTrue(get(HANDLER + "?get=sound&c=exampleCaptcha&t=" + instanceId + "&d=1").headers()
                .firstValue("Content-Disposition").isEmpty());
        // A range request from an iPhone user agent answers 206 with bytes 0 to 99 inclusive,
        // exactly 100 bytes, and a Content-Range giving the total length after the slash.
        HttpResponse<byte[]> part = get(HANDLER + "?get=sound&c=exampleCaptcha&t=" + instanceId, "Range", "bytes=0-99",
                "User-Agent", "Mozilla/5.0 (iPhone; CPU iPhone OS 16_0 like Mac OS X)");
        assertEquals(206, part.statusCode());
        assertEquals(100, part.body().length);
        assertTrue(part.headers().firstValue("Content-Range").orElse("").matches("bytes 0-99/\\d+"));
    }

    @Test
    void validationResultAnswersTrueOrFalse() throws Exception
    {
        String instanceId = open();
        command("image", instanceId);
        String right = sessionCode("exampleCaptcha", instanceId);
        assertEquals("true", new String(get(HANDLER + "?get=validation-result&c=exampleCaptcha&t=" + instanceId + "&i=" + right).body()));
        // A leading X makes the code wrong, so the same instance answers false.
        assertEquals("false", new String(get(HANDLER + "?get=validation-result&c=exampleCaptcha&t=" + instanceId + "&i=X" + right).body()));
    }

    @Test
    void pAndScriptIncludeAnswerForTheInstance() throws Exception
    {
        String instanceId = open();
        // The p command answers JSON with a numeric sp and a 32-hex hs.
        assertTrue(new String(command("p", instanceId).body()).matches("\\{\"sp\":\"\\d+\",\"hs\":\"[0-9a-f]{32}\"\\}"));
        HttpResponse<byte[]> script = command("script-include", instanceId);
        assertEquals("text/javascript", script.headers().firstValue("Content-Type").orElse("").split(";")[0]);
        String text = new String(script.body());
        assertTrue(text.contains("BotDetect.Init(") && text.contains(instanceId), text);
    }

    @Test
    void stylesheetAndIconsAreServed() throws Exception
    {
        assertStylesheetAndIcons(HANDLER);
    }

    @Test
    void wrongCommandAndBadIdsAreRefused() throws Exception
    {
        String instanceId = open();
        assertEquals("unknown command", new String(get(HANDLER + "?get=nothing").body()));
        // A hyphen in the captcha name and an uppercased instance id are both refused with 400.
        assertEquals(400, get(HANDLER + "?get=image&c=example-captcha&t=" + instanceId).statusCode());
        assertEquals(400, command("image", instanceId.toUpperCase()).statusCode());
    }

    @Test
    void repeatedRequestsPastTheConfiguredCountAnswer429() throws Exception
    {
        String instanceId = open();
        // Ten image requests for one instance succeed and the eleventh is refused with 429.
        for (int i = 0; i < 10; i++) {
            assertEquals(200, command("image", instanceId).statusCode());
        }
        assertEquals(429, command("image", instanceId).statusCode());
    }

    @Test
    void formSaysValidOnlyForTheRightCode() throws Exception
    {
        String instanceId = open();
        command("image", instanceId);
        assertEquals("invalid", submit(instanceId, "X" + sessionCode("exampleCaptcha", instanceId)));
        // Each case opens its own instance so an earlier submission cannot change the next
        // outcome.
        instanceId = open();
        command("image", instanceId);
        assertEquals("invalid", submit(instanceId, ""));
        instanceId = open();
        command("image", instanceId);
        // The lowercased right code is accepted, so the comparison ignores case.
        assertEquals("valid", submit(instanceId, sessionCode("exampleCaptcha", instanceId).toLowerCase()));
    }

    @Test
    void reloadGivesANewImageWhoseCodeValidates() throws Exception
    {
        String first = open();
        command("image", first);
        // A reload is simulated with a client-made 32-hex id the page never issued; the handler
        // accepts it, gives it a code, and the form validates that code.
        String reloaded = UUID.randomUUID().toString().replace("-", "");
        assertEquals(200, command("image", reloaded).statusCode());
        assertEquals(200, command("p", reloaded).statusCode());
        assertEquals("valid", submit(reloaded, sessionCode("exampleCaptcha", reloaded)));
    }
}
