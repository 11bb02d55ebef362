/*
 * Base class for end-to-end tests of the example web app. start boots embedded Jetty and fills the
 * static server, webApp and base fields that every test of a subclass shares. Each test then
 * drives pages through get, text, post, open and submit, using its own cookie-carrying HttpClient.
 * session, sessionCode and providerCode read the stored captcha code straight from the running
 * server. start must run before any helper, since each helper reads base or webApp.
 */
package example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelretia.botdetect.internal.core.captchacode.Code;
import com.pelretia.botdetect.internal.core.captchacode.CodeCollection;
import com.pelretia.botdetect.internal.infrastructure.crypto.CodeCrypto;
import com.pelretia.botdetect.internal.infrastructure.io.Serialization;
import com.pelretia.botdetect.web.servlet.configuration.SimpleCaptchaConfiguration;
import com.pelretia.botdetect.web.servlet.configuration.SimpleCaptchaFileConfigurationManager;
import com.pelretia.botdetect.web.servlet.persistence.JavaSessionPersistenceProvider;

import java.io.ByteArrayInputStream;
import java.net.CookieManager;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse;
import java.net.http.HttpResponse.BodyHandlers;
import java.nio.charset.StandardCharsets;
import java.util.StringJoiner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.servlet.http.HttpSession;

import org.eclipse.jetty.annotations.AnnotationConfiguration;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.session.SessionHandler;
import org.eclipse.jetty.webapp.Configuration;
import org.eclipse.jetty.webapp.JettyWebXmlConfiguration;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.jupiter.api.AfterAll;

/**
 * Runs the example web app (src/main/webapp with this module's class path) in embedded Jetty on a
 * free port, and talks to it as a browser does: each test has its own client and session cookie.
 */
abstract class WebAppTest
{
    /**
     * These are the resource names passed as get= to a captcha handler; assertStylesheetAndIcons
     * fetches each one and expects a readable GIF.
     */
    static final String[] ICONS = { "sound-icon", "sound-small-icon", "sound-disabled-icon",
            "sound-small-disabled-icon", "reload-icon", "reload-small-icon", "reload-disabled-icon",
            "reload-small-disabled-icon" };

    static Server server;
    static WebAppContext webApp;
    static String base;

    /**
     * These are instance fields, so under JUnit's default per-method lifecycle each test starts
     * with an empty cookie jar and so with a new server session.
     */
    final CookieManager cookies = new CookieManager();
    /**
     * HTTP/1.1 is pinned so the client does not try an HTTP/2 upgrade on the plain-http
     * connection.
     */
    final HttpClient client = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1)
            .cookieHandler(cookies).build();

    /**
     * Starts the web app; a non-null configFileLocation is set as BDC_configFileLocation.
     */
    static void start(String configFileLocation) throws Exception
    {
        // Port 0 lets the operating system pick a free port; the real one is read back from the
        // connector once the server has started.
        server = new Server(0);
        // Annotation scanning is inserted before the jetty-web.xml step so annotated servlets,
        // filters and listeners in the app get registered.
        Configuration.ClassList.setServerDefault(server).addBefore(JettyWebXmlConfiguration.class.getName(),
                AnnotationConfiguration.class.getName());
        webApp = new WebAppContext("src/main/webapp", "/");
        // the tag libraries and the JSF descriptors are in these jars (or module class folders)
        webApp.setAttribute("org.eclipse.jetty.server.webapp.ContainerIncludeJarPattern",
                ".*/(jsp|jsf|jsf-handlers|javax\\.faces)-[^/]*\\.jar$|.*/00[457]_js[pf]/target/classes/?$");
        if (configFileLocation != null) {
            webApp.setInitParameter("BDC_configFileLocation", configFileLocation);
        }
        server.setHandler(webApp);
        server.start();
        // server.start can return even though the web app failed to deploy; this turns that case
        // into a test failure that carries the cause.
        if (!webApp.isAvailable()) {
            throw new IllegalStateException("the web app did not start", webApp.getUnavailableException());
        }
        base = "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort();
    }

    @AfterAll
    static void stop() throws Exception
    {
        // server is still null when start was never called.
        if (server != null) {
            server.stop();
            server = null;
        }
    }

    /**
     * Headers are alternating names and values, e.g. "Range", "bytes=0-9"; the body is returned
     * raw whatever the status.
     */
    HttpResponse<byte[]> get(String path, String... headers) throws Exception
    {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(base + path));
        // HttpRequest.Builder.headers rejects an empty argument list, so it is called only when
        // headers were given.
        if (headers.length > 0) {
            request.headers(headers);
        }
        return client.send(request.build(), BodyHandlers.ofByteArray());
    }

    String text(String path) throws Exception
    {
        HttpResponse<byte[]> response = get(path);
        assertEquals(200, response.statusCode(), path);
        return new String(response.body(), StandardCharsets.UTF_8);
    }

    /**
     * Takes form as alternating names and values, URL-encodes only the values, and returns the
     * body whatever the status. For example, ("code", "a b") is sent as code=a+b. An odd argument
     * count throws ArrayIndexOutOfBoundsException.
     */
    String post(String path, String... form) throws Exception
    {
        StringJoiner body = new StringJoiner("&");
        for (int i = 0; i < form.length; i += 2) {
            body.add(form[i] + "=" + URLEncoder.encode(form[i + 1], StandardCharsets.UTF_8));
        }
        HttpRequest request = HttpRequest.newBuilder(URI.create(base + path))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(BodyPublishers.ofString(body.toString())).build();
        return client.send(request, BodyHandlers.ofString()).body();
    }

    /**
     * Returns group 1 of the first match, and fails the test with both strings in the message when
     * nothing matches.
     */
    static String find(String regex, String text)
    {
        Matcher matcher = Pattern.compile(regex).matcher(text);
        assertTrue(matcher.find(), regex + " in " + text);
        return matcher.group(1);
    }

    /**
     * Opens a captcha page and returns the id its form posts in the BDC_VCID_ field.
     */
    String open(String page, String captchaName) throws Exception
    {
        // The attributes must appear in exactly this order and the value must be 32 lowercase hex
        // digits, or find fails the test.
        return find("name=\"BDC_VCID_" + captchaName + "\" id=\"BDC_VCID_" + captchaName + "\" value=\"([0-9a-f]{32})\"",
                text(page));
    }

    /**
     * Posts a captcha page's form and returns the result the page prints.
     */
    String submit(String page, String captchaName, String id, String code) throws Exception
    {
        // The id goes back in the same BDC_VCID_ field and the answer goes in captchaCode; the
        // result is the single word in the result paragraph.
        return find("<p id=\"result\">(\\w+)</p>", post(page, "BDC_VCID_" + captchaName, id, "captchaCode", code));
    }

    /**
     * The server-side session of this test's cookie.
     */
    HttpSession session()
    {
        // orElseThrow fails when no page has set a session cookie yet, so a page must be opened
        // first.
        String id = cookies.getCookieStore().getCookies().stream().filter(c -> c.getName().equals("JSESSIONID"))
                .findFirst().orElseThrow().getValue();
        SessionHandler sessions = webApp.getSessionHandler();
        // getId turns the cookie value into the id that the session handler keys its sessions by.
        return sessions.getSession(sessions.getSessionIdManager().getId(id));
    }

    /**
     * The code this test's session holds for a traditional captcha instance, decoded with the
     * library's own classes.
     */
    String sessionCode(String captchaId, String instanceId)
    {
        // The collection sits in the session as a serialized string under BDC_codeCollection_ plus
        // the captcha id. It must be loaded and deserialized before an instance's entry can be
        // read, and that instance must have been rendered in this session.
        String stored = (String) new JavaSessionPersistenceProvider(session()).load("BDC_codeCollection_" + captchaId);
        CodeCollection codes = (CodeCollection) Serialization.deserialize(stored);
        return CodeCrypto.decode(codes.get(instanceId).getCodeText(), instanceId);
    }

    /**
     * No style name is given, which is enough for settings that do not depend on a style, such as
     * the persistence provider.
     */
    static SimpleCaptchaConfiguration simpleConfiguration()
    {
        return new SimpleCaptchaConfiguration(null,
                new SimpleCaptchaFileConfigurationManager(webApp.getServletContext()).loadConfig(), null);
    }

    /**
     * The code the configured persistence provider holds for a Simple API captcha id, decoded
     * with the library's own classes.
     */
    static String providerCode(String captchaId)
    {
        // The code is read from the configured provider rather than from this test's session,
        // which is why the method can be static.
        Code code = (Code) simpleConfiguration().getPersistenceProvider().load(captchaId);
        return CodeCrypto.decode(code.getCodeText(), captchaId);
    }

    /**
     * The Content-Type must be exactly text/css or image/gif, so a header with a charset appended
     * would fail.
     */
    void assertStylesheetAndIcons(String handler) throws Exception
    {
        HttpResponse<byte[]> css = get(handler + "?get=layout-stylesheet");
        assertEquals("text/css", css.headers().firstValue("Content-Type").orElse(""));
        assertTrue(new String(css.body(), StandardCharsets.US_ASCII).contains(".BDC_CaptchaDiv"));
        for (String icon : ICONS) {
            HttpResponse<byte[]> gif = get(handler + "?get=" + icon);
            assertEquals("image/gif", gif.headers().firstValue("Content-Type").orElse(""), icon);
            // ImageIO.read returns null when no reader recognises the bytes, so this asserts that
            // each body really is an image.
            assertNotNull(ImageIO.read(new ByteArrayInputStream(gif.body())), icon);
        }
    }
}
