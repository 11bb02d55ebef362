/*
 * Restarts the example application for each case with a different configuration path and checks
 * the provider type the configuration chose. It then runs one Simple API form round trip, in which
 * the right code validates once and then fails. A second case points at a file that is absent and
 * expects the page to fail with a 500 naming CaptchaConfigFileNotFoundException.
 */
package example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * The Simple API form with the persistence provider chosen in botdetect.xml, through
 * BDC_configFileLocation (Redis and Memcached on 127.0.0.1, as .ci/run starts them).
 */
class SimpleCaptchaProviderTest extends WebAppTest
{
    @ParameterizedTest
    @ValueSource(strings = { "REDIS", "MEMCACHED" })
    void formWorksWithTheConfiguredProvider(String provider) throws Exception
    {
        String file = "botdetect-" + provider.toLowerCase() + ".xml";
        // the configuration is cached until the file's modification time changes
        Files.setLastModifiedTime(Path.of(getClass().getResource("/" + file).toURI()),
                FileTime.fromMillis(System.currentTimeMillis()));
        // Each case starts its own application and stops it in finally, so the next start reads
        // its own file.
        start("/resources/" + file);
        try {
            assertEquals(provider, simpleConfiguration().getPersistenceProviderType().name());
            String captchaId = open(SimpleCaptchaTest.PAGE, "exampleSimpleCaptcha");
            get(SimpleCaptchaTest.HANDLER + "?get=image&c=exampleSimpleCaptcha&t=" + captchaId);
            String right = providerCode(captchaId);
            assertEquals("valid", submit(SimpleCaptchaTest.PAGE, "exampleSimpleCaptcha", captchaId, right));
            // The same right code is refused on the second submission, as a code validates only
            // once.
            assertEquals("invalid", submit(SimpleCaptchaTest.PAGE, "exampleSimpleCaptcha", captchaId, right));
        } finally {
            stop();
        }
    }

    @Test
    void missingConfigFileFails() throws Exception
    {
        start("/resources/missing-botdetect.xml");
        try {
            HttpResponse<byte[]> page = get(SimpleCaptchaTest.PAGE);
            assertEquals(500, page.statusCode());
            assertTrue(new String(page.body()).contains("CaptchaConfigFileNotFoundException"));
        } finally {
            stop();
        }
    }
}
