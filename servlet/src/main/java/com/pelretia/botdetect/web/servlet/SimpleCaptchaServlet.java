/*
 * Answers captcha HTTP GET requests by reading the "get" parameter and passing control to a static
 * handler that writes one response. The response can be image bytes, a Base64 data URI, WAV sound
 * with optional byte-range support, an HTML fragment, a JSON validation result, a bundled icon,
 * stylesheet or script, or a JSON object built from genPw. Most handlers first add CORS and
 * user-defined headers, then resolve the captcha style from "c" and the captcha ID from "t",
 * answering 400 when either is missing or malformed. Image and sound handlers share a per-ID sound
 * cache held by the captcha's persistence provider: serving an image clears it, and serving sound
 * may load, regenerate and save it. When the servlet is destroyed, the persistence connection
 * named in the file configuration is closed.
 */
package com.pelretia.botdetect.web.servlet;

import com.pelretia.botdetect.JsonHelper;
import com.pelretia.botdetect.SoundRegenerationMode;
import com.pelretia.botdetect.configuration.ISimpleCaptchaConfiguration;
import com.pelretia.botdetect.configuration.SimpleCaptchaFileConfiguration;
import com.pelretia.botdetect.internal.infrastructure.io.Base64;
import com.pelretia.botdetect.internal.infrastructure.logging.CaptchaLogging;
import com.pelretia.botdetect.internal.infrastructure.p.P;
import com.pelretia.botdetect.internal.infrastructure.persistence.CaptchaPersistenceException;
import com.pelretia.botdetect.persistence.ISimplePersistenceProvider;
import com.pelretia.botdetect.internal.infrastructure.resources.ResourceHelper;
import com.pelretia.botdetect.internal.infrastructure.text.StringHelper;
import com.pelretia.botdetect.persistence.IPersistenceConnection;
import com.pelretia.botdetect.persistence.providers.hsqldb.HSQLDBNotFoundException;
import com.pelretia.botdetect.persistence.providers.memcached.MemcachedNotFoundException;
import com.pelretia.botdetect.persistence.providers.redis.RedisNotFoundException;
import com.pelretia.botdetect.web.CaptchaEndpointException;
import com.pelretia.botdetect.web.servlet.exception.CaptchaStyleNameNotFoundException;
import com.pelretia.botdetect.web.SimpleCaptchaHttpCommand;
import com.pelretia.botdetect.web.servlet.configuration.SimpleCaptchaConfiguration;
import com.pelretia.botdetect.web.servlet.configuration.SimpleCaptchaFileConfigurationManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.MalformedURLException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Holds no instance state; every handler is public and static, so any of them can be called with
 * just a request and response pair.
 */
public class SimpleCaptchaServlet extends HttpServlet {

    private static final long serialVersionUID = 1L;

    /**
     * Captures the first and last byte of a single numeric range. It is used with find(), so in
     * "bytes=0-1,5-9" only 0-1 is read, and an open-ended "bytes=0-" does not match at all.
     */
    public static final Pattern BYTE_RANGE_PATTERN = 
            Pattern.compile("bytes=([0-9]+)-([0-9]+)");

    /**
     * Used with Pattern.matches against the whole header, so only the exact value "bytes=0-"
     * counts as a request for the entire file.
     */
    public static final String WHOLE_BYTE_RANGE_PATTERN = "bytes=0-$";

    public void doGet(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {

        // Any command without its own case falls to the default branch, which writes the plain
        // text "unknown command".
        SimpleCaptchaHttpCommand command =
                SimpleCaptchaHttpCommand.getCaptchaCommand(request.getParameter("get"));

        switch (command) {
            case GET_IMAGE:
                getImage(request, response);
                break;
            case GET_BASE64_IMAGE_STRING:
                getBase64ImageString(request, response);
                break;
            case GET_SOUND:
                getSound(request, response);
                break;
            case GET_HTML:
                getHtml(request, response);
                break;
            case GET_VALIDATION_RESULT:
                getValidationResult(request, response);
                break;
            case GET_SOUND_ICON:
                getSoundIcon(response);
                break;
            case GET_SMALL_SOUND_ICON:
                getSmallSoundIcon(response);
                break;
            case GET_DISABLED_SOUND_ICON:
                getDisabledSoundIcon(response);
                break;
            case GET_SMALL_DISABLED_SOUND_ICON:
                getSmallDisabledSoundIcon(response);
                break;
            case GET_RELOAD_ICON:
                getReloadIcon(response);
                break;
            case GET_SMALL_RELOAD_ICON:
                getSmallReloadIcon(response);
                break;
            case GET_DISABLED_RELOAD_ICON:
                getDisabledReloadIcon(response);
                break;
            case GET_SMALL_DISABLED_RELOAD_ICON:
                getSmallDisabledReloadIcon(response);
                break;
            case GET_SCRIPT_INCLUDE:
                getScriptInclude(request, response);
                break;
            case GET_LAYOUT_STYLE_SHEET:
                getLayoutStyleSheet(response);
                break;
            case GET_P:
                getP(request, response);
                break;
            default:
                unknownCommand(response);
                break;
        }
    }

    /**
     * Writes raw image bytes. CORS and user headers are added before any early return, so the 400
     * answers also carry them.
     */
    public static void getImage(HttpServletRequest request, HttpServletResponse response) {
        CaptchaEndpointConfig.enableCors(request, response);
        CaptchaEndpointConfig.addUserDefinedHttpHeaders(request, response);

        OutputStream out = null;

        try {
            SimpleCaptcha captchaInstance = getCaptchaInstance(request, response);
            if (captchaInstance == null) {
                HttpHelper.badRequest(response, "Captcha doesn't exist");
                return;
            }

            // The content type comes from the format enum's name, e.g. PNG gives image/png. It is
            // set before getImageAsStream, which may still answer 400 or 429 instead.
            String imageFormat = captchaInstance.getImageFormat().name().toLowerCase();
            response.setContentType("image/" + imageFormat);

            ByteArrayOutputStream imageByteStream = 
                    getImageAsStream(captchaInstance, request, response);
            // A null stream means getImageAsStream has already written an error response, so
            // nothing more is sent.
            if (imageByteStream == null) return;

            out = response.getOutputStream();
            imageByteStream.writeTo(out);
        } catch (IOException ex) {
            CaptchaLogging.logError(SimpleCaptchaServlet.class.getName(), "getImage", ex);
        } finally {
            try {
                // Closed in finally so that a failed write still releases the stream; close errors
                // are swallowed so they cannot replace the logged write error.
                if (null != out) out.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Sends the same image as getImage, but as text. For a PNG the body is
     * "data:image/png;base64," followed by the encoded bytes, which a client can place directly in
     * an img src.
     */
    public static void getBase64ImageString(HttpServletRequest request, HttpServletResponse response) {
        CaptchaEndpointConfig.enableCors(request, response);
        CaptchaEndpointConfig.addUserDefinedHttpHeaders(request, response);

        SimpleCaptcha captchaInstance = getCaptchaInstance(request, response);
        if (captchaInstance == null) {
            HttpHelper.badRequest(response, "Captcha doesn't exist");
            return;
        }

        String imageFormat = captchaInstance.getImageFormat().name().toLowerCase();
        String mimeType = "image/" + imageFormat;

        ByteArrayOutputStream imageByteStream = getImageAsStream(captchaInstance, request, response);
        if (imageByteStream == null) return;

        try {
            PrintWriter out = response.getWriter();
            String base64ImageString = String.format("data:%s;base64,%s",
                    mimeType, Base64.encodeBytes(imageByteStream.toByteArray()));
            out.write(base64ImageString);
            out.close();
        } catch (IOException ex) {
            CaptchaLogging.logError(SimpleCaptchaServlet.class.getName(), "getBase64ImageString", ex);
        }
    }

    /**
     * Shared by both image handlers. It validates the ID from "t", runs the bot check, resets the
     * sound cache and sets cache headers, then renders. It returns null after writing a 400 or
     * 429, so callers only need a null check.
     */
    protected static ByteArrayOutputStream getImageAsStream(SimpleCaptcha captchaInstance, 
            HttpServletRequest request, HttpServletResponse response) {
        String captchaId = getCaptchaId(request);
        if (captchaId == null) {
            HttpHelper.badRequest(response, "Captcha Id doesn't exist");
            return null;
        }

        /*
            By invoking isObviousBotRequest method before image request processing, we are
            checking if the image request should be served or not. If the isObviousBot check
            passes, we are good to proceed, otherwise we return a 429 Too Many Requests response
            code without the image and exit the image processing flow
        */
        if (isObviousBotRequest(request, response, captchaInstance)) return null;

        /*
            Clearing sound once for this captcha ID if we're already serving the image
            (which is to be prior serving sound, so for this captcha ID there shouldn't
            be anything left previous to this)
        */
        clearSoundData(request, captchaInstance, captchaId);

        HttpHelper.smartDisallowCache(request, response);

        // Rendering is delegated to the captcha base and keyed by the validated 32-character ID.
        return captchaInstance.getCaptchaBase().getImage(captchaId);
    }

    /**
     * Serves the WAV in one of three ways: a 206 slice for range requests detected by
     * detectIosRangeRequest, a 206 with the whole file for an exact "bytes=0-" range, or a plain
     * body otherwise. The style, the sound setting, the ID and the bot check are tested first, and
     * each ends with its own error response.
     */
    public static void getSound(HttpServletRequest request, HttpServletResponse response) {
        CaptchaEndpointConfig.enableCors(request, response);
        CaptchaEndpointConfig.addUserDefinedHttpHeaders(request, response);

        OutputStream out = null;

        try {
            SimpleCaptcha captchaInstance = getCaptchaInstance(request, response);
            if (captchaInstance == null) {
                HttpHelper.badRequest(response, "Captcha doesn't exist");
                return;
            }
            if (!captchaInstance.isSoundEnabled()) {
                HttpHelper.badRequest(response, "Sound disabled");
                return;
            }

            String captchaId = getCaptchaId(request);
            if (captchaId == null) {
                HttpHelper.badRequest(response, "Captcha Id doesn't exist");
                return;
            }

            /*
                By invoking isObviousBotRequest method before sound request processing, we are
                checking if the sound request should be served or not. If the isObviousBot check
                passes, we are good to proceed, otherwise we return a 429 Too Many Requests response
                code without the sound and exit the sound processing flow
            */
            if (isObviousBotRequest(request, response, captchaInstance)) return;

            ByteArrayOutputStream soundByteStream = getSoundData(request, captchaInstance, captchaId);
            // Null here can only come from sound generation returning nothing, because a cache hit
            // returns early. The client is told to reload the form page.
            if (soundByteStream == null) {
                HttpHelper.badRequest(response, "Please reload the form page before requesting new Captcha sound");
                return;
            }

            // The full length is read once and reused to clamp the range and to fill the
            // Content-Length and Content-Range totals.
            int serveSoundFileSize = soundByteStream.size();

            HttpHelper.smartDisallowCache(request, response);

            response.setContentType("audio/x-wav");
            response.addHeader("Content-Transfer-Encoding", "binary");

            // Any "d" parameter, even an empty one, marks in-page playback. Without it the sound
            // is sent as an attachment named captcha_ followed by a UUID with its dashes removed
            // (32 hex characters), plus .wav.
            boolean inPagePlayback = request.getParameter("d") != null;
            if (!inPagePlayback) {
                String soundFileNameUniq = UUID.randomUUID().toString().replaceAll("-", "");
                String soundFileName = String.format("captcha_%s.wav", soundFileNameUniq);
                response.addHeader("Content-Disposition", "attachment; filename=" + soundFileName);
            }

            out = response.getOutputStream();

            // This branch is tested before the whole-file branch, so such a client sending
            // "bytes=0-" lands here. That header has no end digits, so the pattern fails, the
            // range stays 0-0 and one byte is sent with "bytes 0-0/size".
            if (detectIosRangeRequest(request)) {
                int[] byteRange = getSoundByteRange(request);
                int minSoundByte = byteRange[0];
                // The end is clamped to the last byte: with 3000 bytes, "bytes=100-5000" yields
                // 100-2999 and a content length of 2900.
                int maxSoundByte = Math.min(byteRange[1], serveSoundFileSize - 1);
                if (minSoundByte < 0 || minSoundByte > maxSoundByte) {
                    response.setStatus(HttpServletResponse.SC_REQUESTED_RANGE_NOT_SATISFIABLE);
                    response.addHeader("Content-Range", "bytes */" + serveSoundFileSize);
                    return;
                }
                int contentLength = (maxSoundByte - minSoundByte + 1);

                response.setStatus(HttpServletResponse.SC_PARTIAL_CONTENT);
                response.addHeader("Accept-Ranges", "bytes");
                response.addHeader("Content-Length", String.valueOf(contentLength));
                response.addHeader("Content-Range", String.format("bytes %d-%d/%d",
                        minSoundByte, maxSoundByte, serveSoundFileSize));

                byte[] byteRangeArray = new byte[contentLength];

                // Copies only the requested slice out of the full buffer; the checks above keep
                // the start and length inside the array.
                System.arraycopy(soundByteStream.toByteArray(), minSoundByte, byteRangeArray, 0, contentLength);

                out.write(byteRangeArray, 0, contentLength);
            } else if (detectFakeRangeRequest(request)) {
                response.setStatus(HttpServletResponse.SC_PARTIAL_CONTENT);
                response.addHeader("Accept-Ranges", "bytes");
                response.addHeader("Content-Length", String.valueOf(serveSoundFileSize));
                response.addHeader("Content-Range", String.format("bytes %d-%d/%d",
                        0, serveSoundFileSize - 1, serveSoundFileSize));

                out.write(soundByteStream.toByteArray());
                out.flush();
            } else {
                // Plain requests are told that ranges are not supported and get the full body with
                // the default status.
                response.addHeader("Accept-Ranges", "none");

                soundByteStream.writeTo(out);
            }
        } catch (IOException ex) {
            CaptchaLogging.logError(SimpleCaptchaServlet.class.getName(), "getSound", ex);
        } finally {
            try {
                if (null != out) out.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Sound is cached when regeneration is off (mode NONE) or the request is a detected iOS range
     * request, so repeated requests for one ID slice identical bytes. Otherwise any cached copy is
     * removed and a new sound is generated for each request. A cache miss, or a cached value that
     * fails to decode, falls through to generation, and the fresh result is saved.
     */
    protected static ByteArrayOutputStream getSoundData(HttpServletRequest request,
                                                        SimpleCaptcha captchaInstance, String captchaId) {
        boolean cacheAudioData = captchaInstance.getSoundRegenerationMode() == SoundRegenerationMode.NONE ||
                detectIosRangeRequest(request);

        ByteArrayOutputStream soundByteStream;

        if (cacheAudioData) {
            soundByteStream = loadSoundData(request, captchaInstance, captchaId);
            if (soundByteStream != null) return soundByteStream;
        } else {
            clearSoundData(request, captchaInstance, captchaId);
        }

        soundByteStream = generateSoundData(captchaInstance, captchaId);

        if (cacheAudioData) saveSoundData(request, captchaInstance, captchaId, soundByteStream);

        return soundByteStream;
    }

    protected static ByteArrayOutputStream generateSoundData(SimpleCaptcha captchaInstance, String captchaId) {
        return captchaInstance.getCaptchaBase().getSound(captchaId);
    }

    /**
     * Stores the sound as Base64 text under "BDC_Cached_SoundData_" plus the ID. With no
     * persistence provider nothing is saved, and any save failure is rethrown as the unchecked
     * CaptchaPersistenceException.
     */
    protected static void saveSoundData(HttpServletRequest request,
                                        SimpleCaptcha captchaInstance, String captchaId,
                                        ByteArrayOutputStream soundByteStream) {
        ISimplePersistenceProvider persistenceProvider =
                captchaInstance.getCaptchaPersistence().getPersistenceProvider();

        if (persistenceProvider != null) {
            String base64SoundString = Base64.encodeBytes(soundByteStream.toByteArray());
            String soundIdentifier = "BDC_Cached_SoundData_" + captchaId;

            try {
                persistenceProvider.save(soundIdentifier, base64SoundString);
            } catch (Exception ex) {
                throw new CaptchaPersistenceException(ex);
            }
        }
    }

    /**
     * Uses the same key and encoding as saveSoundData. Returns null when there is no provider or
     * no stored value. Provider errors are rethrown as CaptchaPersistenceException, while a decode
     * or write failure is logged and also yields null, which makes getSoundData regenerate.
     */
    protected static ByteArrayOutputStream loadSoundData(HttpServletRequest request,
                                                         SimpleCaptcha captchaInstance, String captchaId) {
        ISimplePersistenceProvider persistenceProvider =
                captchaInstance.getCaptchaPersistence().getPersistenceProvider();
        if (persistenceProvider == null) return null;

        String base64SoundString = null;
        String soundIdentifier = "BDC_Cached_SoundData_" + captchaId;

        try {
            // The cast to String matches the Base64 text written by saveSoundData.
            base64SoundString = (String) persistenceProvider.load(soundIdentifier);
        } catch (Exception ex) {
            throw new CaptchaPersistenceException(ex);
        }

        if (base64SoundString == null) return null;

        ByteArrayOutputStream soundByteStream = new ByteArrayOutputStream();
        try {
            soundByteStream.write(Base64.decode(base64SoundString));
        } catch (Exception ex) {
            soundByteStream = null;
            CaptchaLogging.logError(SimpleCaptchaServlet.class.getName(), "loadSoundData", ex);
        }
        return soundByteStream;
    }

    /**
     * Removes the cached sound for the ID under the shared key. It runs before each image and
     * before each non-cached sound, so after an image is served the next cached sound for that ID
     * is generated anew.
     */
    protected static void clearSoundData(HttpServletRequest request,
                                         SimpleCaptcha captchaInstance, String captchaId) {
        ISimplePersistenceProvider persistenceProvider =
                captchaInstance.getCaptchaPersistence().getPersistenceProvider();

        if (persistenceProvider != null) {
            String soundIdentifier = "BDC_Cached_SoundData_" + captchaId;
            try {
                persistenceProvider.remove(soundIdentifier);
            } catch (Exception ex) {
                throw new CaptchaPersistenceException(ex);
            }
        }
    }

    /**
     * True only when a Range header is present and either X-Playback-Session-Id has a value or the
     * lowercased user agent contains "like mac os" or "like macos". A null request or a missing
     * Range header gives false.
     */
    public static boolean detectIosRangeRequest(HttpServletRequest request) {
        if (request == null) return false;

        String rangeHeader = request.getHeader("Range");
        if (!StringHelper.hasValue(rangeHeader)) return false;

        String pbSessionIdHeaderValue = request.getHeader("X-Playback-Session-Id");
        if (StringHelper.hasValue(pbSessionIdHeaderValue)) return true;

        String userAgent = request.getHeader("User-Agent");
        if (!StringHelper.hasValue(userAgent)) return false;
        userAgent = userAgent.toLowerCase();
        if (userAgent.contains("like mac os") || userAgent.contains("like macos")) return true;

        return false;
    }

    /**
     * Returns {start, end} from the Range header, e.g. "bytes=500-999" gives {500, 999}. With no
     * header or no match it returns {0, 0}.
     */
    public static int[] getSoundByteRange(HttpServletRequest request) {
        int[] byteRange = new int[2];

        String rangeHeader = request.getHeader("Range");
        if (StringHelper.hasValue(rangeHeader)) {
            Matcher m = BYTE_RANGE_PATTERN.matcher(rangeHeader);
            if (m.find()) {
                byteRange[0] = parseByteRangeValue(m.group(1));
                byteRange[1] = parseByteRangeValue(m.group(2));
            }
        }
        return byteRange;
    }

    /**
     * The regex allows only digits, so overflow is the only way parsing fails. A value such as
     * 99999999999 becomes Integer.MAX_VALUE instead of throwing; as a start it fails the range
     * check, and as an end it is clamped to the file size.
     */
    private static int parseByteRangeValue(String digits) {
        try {
            return Integer.parseInt(digits);
        } catch (NumberFormatException ex) {
            return Integer.MAX_VALUE;
        }
    }

    /**
     * True only for a Range header exactly equal to "bytes=0-"; a null request or a missing header
     * gives false.
     */
    public static boolean detectFakeRangeRequest(HttpServletRequest request) {
        boolean fakeRangeDetected = false;
        if (request == null) return fakeRangeDetected;

        String rangeHeader = request.getHeader("Range");
        if (StringHelper.hasValue(rangeHeader) &&
                Pattern.matches(WHOLE_BYTE_RANGE_PATTERN, rangeHeader)) {
            fakeRangeDetected = true;
        }

        return fakeRangeDetected;
    }

    /**
     * Header setup and captcha loading share one try block so that their failures are sorted. An
     * unknown style name becomes a 400 with its message, the three persistence-backend-not-found
     * exceptions propagate unchanged, and anything else is wrapped in CaptchaEndpointException.
     */
    public static void getHtml(HttpServletRequest request, HttpServletResponse response) {
        SimpleCaptcha captchaInstance;

        try {
            CaptchaEndpointConfig.enableCors(request, response);
            CaptchaEndpointConfig.addUserDefinedHttpHeaders(request, response);
            CaptchaEndpointConfig.addContentTypeTextHtmlCharsetHeader(request, response);

            captchaInstance = getCaptchaInstance(request, response);
        } catch (CaptchaStyleNameNotFoundException e) {
            HttpHelper.badRequest(response, e.getMessage());
            return;
        } catch (HSQLDBNotFoundException ex) {
            throw ex;
        } catch (RedisNotFoundException ex) {
            throw ex;
        } catch (MemcachedNotFoundException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new CaptchaEndpointException(ex);
        }

        if (captchaInstance == null) {
            HttpHelper.badRequest(response, "Captcha doesn't exist");
            return;
        }

        try {
            PrintWriter out = response.getWriter();
            // Wrapping the captcha markup in a div gives the client a single root element to
            // insert.
            out.write("<div>" + captchaInstance.getHtml() + "</div>");
            out.close();
        } catch (IOException ex) {
            CaptchaLogging.logError(SimpleCaptchaServlet.class.getName(), "getHtml", ex);
        }
    }

    /**
     * Checks the user's answer for the ID through ajaxValidate and writes the boolean as JSON. The
     * input comes from getUserInput and is null when no parameter carries a value.
     */
    public static void getValidationResult(HttpServletRequest request, HttpServletResponse response) {
        CaptchaEndpointConfig.enableCors(request, response);
        CaptchaEndpointConfig.addUserDefinedHttpHeaders(request, response);

        SimpleCaptcha captchaInstance = getCaptchaInstance(request, response);
        if (captchaInstance == null) {
            HttpHelper.badRequest(response, "Captcha doesn't exist");
            return;
        }

        String captchaId = getCaptchaId(request);
        if (captchaId == null) {
            HttpHelper.badRequest(response, "Captcha Id doesn't exist");
            return;
        }

        String userInput = getUserInput(request);

        response.setContentType("application/json");
        HttpHelper.smartDisallowCache(request, response);

        boolean validationResult = captchaInstance.ajaxValidate(userInput, captchaId);

        try {
            PrintWriter out = response.getWriter();
            JsonHelper json = new JsonHelper();
            out.write(json.toJson(validationResult));
            out.close();
        } catch (IOException ex) {
            CaptchaLogging.logError(SimpleCaptchaServlet.class.getName(), "getValidationResult", ex);
        }
    }

    /**
     * Each icon handler serves a bundled GIF through getWebResource. None of them adds CORS or
     * user headers, and none needs a captcha style or ID.
     */
    public static void getSoundIcon(HttpServletResponse response) {
        getWebResource(response, ResourceHelper.icons + "bdc-sound-icon.gif", "image/gif");
    }

    public static void getSmallSoundIcon(HttpServletResponse response) {
        getWebResource(response, ResourceHelper.icons + "bdc-sound-small-icon.gif", "image/gif");
    }

    public static void getDisabledSoundIcon(HttpServletResponse response) {
        getWebResource(response, ResourceHelper.icons + "bdc-sound-disabled-icon.gif", "image/gif");
    }

    public static void getSmallDisabledSoundIcon(HttpServletResponse response) {
        getWebResource(response, ResourceHelper.icons + "bdc-sound-small-disabled-icon.gif", "image/gif");
    }

    public static void getReloadIcon(HttpServletResponse response) {
        getWebResource(response, ResourceHelper.icons + "bdc-reload-icon.gif", "image/gif");
    }

    public static void getSmallReloadIcon(HttpServletResponse response) {
        getWebResource(response, ResourceHelper.icons + "bdc-reload-small-icon.gif", "image/gif");
    }

    public static void getDisabledReloadIcon(HttpServletResponse response) {
        getWebResource(response, ResourceHelper.icons + "bdc-reload-disabled-icon.gif", "image/gif");
    }

    public static void getSmallDisabledReloadIcon(HttpServletResponse response) {
        getWebResource(response, ResourceHelper.icons + "bdc-reload-small-disabled-icon.gif", "image/gif");
    }

    /**
     * Works like the icon handlers, but reads from the styles folder and uses the text/css type.
     */
    public static void getLayoutStyleSheet(HttpServletResponse response) {
        getWebResource(response, ResourceHelper.styles + "bdc-layout-stylesheet.css", "text/css");
    }

    /**
     * Builds one JavaScript response from parts written in order: the bundled script-include file
     * decoded as UTF-8, then the init markup for this captcha and ID. When remote script is
     * enabled, a CRLF follows, then remote-script markup built with the client-side framework
     * value.
     */
    public static void getScriptInclude(HttpServletRequest request, HttpServletResponse response) {
        CaptchaEndpointConfig.enableCors(request, response);
        CaptchaEndpointConfig.addUserDefinedHttpHeaders(request, response);

        SimpleCaptcha captchaInstance = getCaptchaInstance(request, response);
        if (captchaInstance == null) {
            HttpHelper.badRequest(response, "Captcha doesn't exist");
            return;
        }

        String captchaId = getCaptchaId(request);
        if (captchaId == null) {
            HttpHelper.badRequest(response, "Captcha Id doesn't exist");
            return;
        }

        response.setContentType("text/javascript");

        PrintWriter out = null;

        try {
            out = response.getWriter();
            byte[] coreJs = ResourceHelper.getResource(ResourceHelper.clientside + "bdc-simple-api-script-include.js");
            out.write(new String(coreJs, "UTF8"));

            String scriptMarkup = SimpleCaptchaScriptsHelper.getInitScriptMarkup(captchaInstance, captchaId);
            out.write(scriptMarkup);

            if (captchaInstance.isRemoteScriptEnabled()) {
                Map<String, String> paramMap = new HashMap<>();
                paramMap.put("clientSideFramework", getClientSideFramework(request));

                out.write("\r\n");

                String remoteScriptMarkup = SimpleCaptchaScriptsHelper.getRemoteScriptMarkup(
                    request, captchaInstance, paramMap);
                out.write(remoteScriptMarkup);
            }

        } catch (IOException ex) {
            CaptchaLogging.logError(SimpleCaptchaServlet.class.getName(), "getScriptInclude", ex);
        } finally {
            try {
                if (out != null) out.close();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Writes plain text with the default status and adds no CORS or user headers.
     */
    public static void unknownCommand(HttpServletResponse response) {
        try {
            PrintWriter out = response.getWriter();
            out.write("unknown command");
            out.close();
        } catch (IOException ex) {
            CaptchaLogging.logError(SimpleCaptchaServlet.class.getName(), "unknownCommand", ex);
        }
    }

    /**
     * Copies a resource loaded by ResourceHelper into the response with the given content type.
     * Failures are logged at SEVERE through java.util.logging rather than CaptchaLogging, and the
     * stream is closed in finally whenever it was opened.
     */
    public static void getWebResource(HttpServletResponse response,
                                      String fileName, String contentType) {
        OutputStream out = null;

        try {
            out = response.getOutputStream();
            response.setContentType(contentType);
            out.write(ResourceHelper.getResource(fileName));
        } catch (IOException ex) {
            Logger.getLogger(SimpleCaptchaServlet.class.getName())
                    .logp(Level.SEVERE, SimpleCaptchaServlet.class.getName(),
                            "getWebResource", "", ex);
        } finally {
            try {
                if (out != null) out.close();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Builds a validator from the request and the captcha's configuration and records the request
     * before checking it, so rejected requests also count. On a positive check it writes 429 and
     * returns true, and callers must stop at that point.
     */
    public static boolean isObviousBotRequest(HttpServletRequest request, HttpServletResponse response, SimpleCaptcha captchaInstance) {
        SimpleCaptchaRequestValidator validator =
                new SimpleCaptchaRequestValidator(request, captchaInstance.getConfiguration());
        validator.recordRequest();
        if (validator.isObviousBotAttempt(request)) {
            HttpHelper.tooManyRequests(response, "isObviousBotAttempt");
            return true;
        }
        return false;
    }

    /**
     * Accepts "c" only when it is one or more word characters (letters, digits, underscore):
     * "myStyle_1" passes, while "my-style" returns null.
     */
    public static String getCaptchaStyleName(HttpServletRequest request) {
        String captchaStyleName = request.getParameter("c");
        if (!StringHelper.hasValue(captchaStyleName)) return null;
        if (!captchaStyleName.matches("^(\\w+)$")) return null;
        return captchaStyleName;
    }

    /**
     * Null from a missing or rejected style name is reported by callers as "Captcha doesn't
     * exist"; any other failure comes from SimpleCaptcha.load.
     */
    public static SimpleCaptcha getCaptchaInstance(HttpServletRequest request, HttpServletResponse response) {
        String captchaStyleName = getCaptchaStyleName(request);
        if (!StringHelper.hasValue(captchaStyleName)) return null;

        return SimpleCaptcha.load(request, captchaStyleName);
    }

    /**
     * Accepts "t" only when it is exactly 32 lowercase hexadecimal characters; a 31-character
     * value, or one with uppercase A-F, returns null.
     */
    public static String getCaptchaId(HttpServletRequest request) {
        String captchaId = request.getParameter("t");
        if (!StringHelper.hasValue(captchaId)) return null;
        if (captchaId.length() != 32) return null;
        if (!captchaId.matches("^([a-f0-9]+)$")) return null;
        return captchaId;
    }

    /**
     * Prefers the "i" parameter. Otherwise it returns the first non-empty value among the other
     * parameters, skipping get, c, t and d, in the order the parameter map's key set yields them.
     * Returns null if none has a value.
     */
    public static String getUserInput(HttpServletRequest request) {
        String userInput = request.getParameter("i");

        if (StringHelper.hasValue(userInput)) return userInput;

        for (String postParamName : request.getParameterMap().keySet()) {
            if (postParamName.equals("get") || postParamName.equals("c") ||
                postParamName.equals("t") || postParamName.equals("d")) {
                continue;
            }

            userInput = request.getParameter(postParamName);
            if (StringHelper.hasValue(userInput)) return userInput;
        }

        return null;
    }

    /**
     * A missing or empty "cs" parameter defaults to the string "0".
     */
    public static String getClientSideFramework(HttpServletRequest request) {
        String csFramework = request.getParameter("cs");
        return StringHelper.hasValue(csFramework) ? csFramework : "0";
    }

    /**
     * After the usual style and ID checks, calls genPw and savePw for the ID. It then writes a
     * JSON object whose "sp" and "hs" fields take the two values read from genPw's result, and
     * sets cache headers.
     */
    public static void getP(HttpServletRequest request, HttpServletResponse response) {
        CaptchaEndpointConfig.enableCors(request, response);
        CaptchaEndpointConfig.addUserDefinedHttpHeaders(request, response);

        SimpleCaptcha captchaInstance = getCaptchaInstance(request, response);
        if (captchaInstance == null) {
            HttpHelper.badRequest(response, "Captcha doesn't exist");
            return;
        }

        String captchaId = getCaptchaId(request);
        if (captchaId == null) {
            HttpHelper.badRequest(response, "Captcha Id doesn't exist");
            return;
        }

        P pw = captchaInstance.genPw(captchaId);
        captchaInstance.savePw(captchaInstance, captchaId);

        String json = String.format("{\"sp\":\"%s\",\"hs\":\"%s\"}", pw.getSP(), pw.getHs());

        response.setContentType("application/json");
        HttpHelper.smartDisallowCache(request, response);

        try {
            PrintWriter out = response.getWriter();
            out.write(json);
            out.close();
        } catch (MalformedURLException e) {
            HttpHelper.badRequest(response, "Not a valid request");
        } catch (IOException ex) {
            CaptchaLogging.logError(SimpleCaptchaServlet.class.getName(), "getP", ex);
        }
    }

    /**
     * Rebuilds a configuration from the file configuration, passing null for the other two
     * sources, only to reach the persistence provider's connection and close it. A close failure
     * is rethrown as CaptchaPersistenceException.
     */
    public static void closePersistentConnection(ServletContext sc) {
        SimpleCaptchaFileConfigurationManager fileConfigManager =
                new SimpleCaptchaFileConfigurationManager(sc);

        SimpleCaptchaFileConfiguration fileConfig = fileConfigManager.loadConfig();

        ISimpleCaptchaConfiguration configuration =
                new SimpleCaptchaConfiguration(null, fileConfig, null);

        IPersistenceConnection connection =
                configuration.getPersistenceProvider().getConnection();

        try {
            connection.close();
        } catch (Exception ex) {
            throw new CaptchaPersistenceException(ex);
        }
    }

    /**
     * The container calls this once when it takes the servlet out of service, which releases the
     * persistence connection.
     */
    @Override
    public void destroy() {
        closePersistentConnection(this.getServletContext());
    }

    @Override
    public String getServletInfo() {
        return "Captcha request handling servlet.";
    }
}
