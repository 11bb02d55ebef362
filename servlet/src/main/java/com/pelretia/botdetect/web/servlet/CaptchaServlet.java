package com.pelretia.botdetect.web.servlet;

import com.pelretia.botdetect.SoundRegenerationMode;
import com.pelretia.botdetect.internal.infrastructure.io.Base64;
import com.pelretia.botdetect.internal.infrastructure.logging.CaptchaLogging;
import com.pelretia.botdetect.internal.infrastructure.p.P;
import com.pelretia.botdetect.internal.infrastructure.resources.ResourceHelper;
import com.pelretia.botdetect.internal.infrastructure.text.StringHelper;
import com.pelretia.botdetect.web.CaptchaHttpCommand;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Servlet that serves Captcha images, sounds and resources.
 */
public class CaptchaServlet extends HttpServlet {
	private static final long serialVersionUID = 1L;
	
    /**
     * Matches only closed ranges with both ends given, e.g. "bytes=100-499". An open range such as
     * "bytes=0-" does not match. find() takes the first pair, so "bytes=0-1,5-9" yields 0-1.
     */
    public static final Pattern BYTE_RANGE_PATTERN = Pattern.compile("bytes=([0-9]+)-([0-9]+)");
    /**
     * Used with Pattern.matches, so the whole Range header must be exactly "bytes=0-".
     */
    public static final String WHOLE_BYTE_RANGE_PATTERN = "bytes=0-$";

    /**
     * Handles requests for Captcha assets.
     *
     * @param request servlet request
     * @param response servlet response
     * @throws ServletException
     * @throws IOException
     */
	@Override
	public void doGet(final HttpServletRequest request, final HttpServletResponse response)
    throws ServletException, IOException {
        // Any command without a case below, including an unrecognised "get" value, ends in
        // unknownCommand.
        final CaptchaHttpCommand command = CaptchaHttpCommand.getCaptchaCommand(request.getParameter("get"));
        switch (command) {
            case GET_IMAGE:
                getImage(request, response);
                break;
            case GET_SOUND:
                getSound(request, response);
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
     * Gets the Captcha image and writes it to the servlet response output stream.
     *
     * Reads CaptchaId from the 'c' and InstanceId from the 't' http request parameters.
     * @see #getSound(HttpServletRequest, HttpServletResponse)
     * @param request servlet request
     * @param response servlet response
     */
    static void getImage(final HttpServletRequest request, final HttpServletResponse response) {
        // load Captcha
        final Captcha captcha = getCaptchaInstance(request);
        if (captcha == null) {
            HttpHelper.badRequest(response, "Captcha doesn't exist");
            return; // Captcha not found
        }

        // get InstanceId
        final String instanceId = getInstanceId(request);
        if(instanceId == null) {
            HttpHelper.badRequest(response, "Instance doesn't exist");
            return; // invalid or missing InstanceId
        }

        // reject obvious bot requests
        boolean obviousBotRequest = isObviousBotRequest(request, response, captcha);
        // The bot check comes before clearing cached sound and generating the image, so a rejected
        // request leaves both untouched. The 429 has already been sent, so nothing more may be
        // written.
        if(obviousBotRequest) {
            // request already handled in isObviousBotRequest(...)
            return;
        }

        // clear cached sound data for this instance
        clearSoundData(request, instanceId);

        // prepare response
        final String imageFormat = captcha.getImageFormat().name().toLowerCase();
        // For example, a PNG format gives "image/png". Headers must be set before the body is
        // written, because they are ignored once the response is committed.
        response.setContentType("image/" + imageFormat);
        HttpHelper.smartDisallowCache(request, response);

        // generate Captcha image
        final ByteArrayOutputStream dataStream = captcha.getCaptchaBase().getImage(instanceId);

        // save Captcha codes in session
        captcha.saveCaptchaCodes(captcha);

        // write response data to stream
        OutputStream stream = null;
        // The image is fully generated in memory before this point, so a write failure, such as a
        // closed client connection, is only logged.
        try {
            stream = response.getOutputStream();
            dataStream.writeTo(stream);
        }
        catch (IOException e) {
            CaptchaLogging.logError(CaptchaServlet.class.getName(), "getImage",e);
        }
        finally {
            if (stream != null) {
                try {
                    stream.close();
                }
                catch (IOException ignored) {
                }                
            }
        }        
    }

    /**
     * Gets the Captcha sound and writes it to the servlet response output stream.
     *
     * Reads CaptchaId from the 'c' and InstanceId from the 't' http request parameters.
     * @see #getImage(HttpServletRequest, HttpServletResponse)
     * @param request the servlet request
     * @param response the servlet response
     */
    static void getSound(final HttpServletRequest request, final HttpServletResponse response) {
        // load Captcha
        final Captcha captcha = getCaptchaInstance(request);
        if (captcha == null) {
            HttpHelper.badRequest(response, "Captcha doesn't exist");
            return; // Captcha not found
        }

        // validate sound enabled
        if(!captcha.isSoundEnabled()) {
            // Checked before the instance id, so a request to a sound-disabled Captcha gets "Sound
            // disabled" even if its 't' is invalid.
            HttpHelper.badRequest(response, "Sound disabled");
            return; // Sound not enabled
        }

        // get InstanceId
        final String instanceId = getInstanceId(request);
        if(instanceId == null) {
            HttpHelper.badRequest(response, "Instance doesn't exist");
            return; // invalid or missing InstanceId
        }

        // reject obvious bot requests
         boolean obviousBotRequest = isObviousBotRequest(request, response, captcha);
        // Runs before getSoundData, so a rejected request neither generates nor caches sound.
        if(obviousBotRequest) {
            // request already handled in isObviousBotRequest(...)
            return;
        }

        // generate or restore sound data
        final ByteArrayOutputStream dataStream = getSoundData(request, captcha, instanceId);
        if(dataStream == null) {
            HttpHelper.badRequest(response, "Please reload the form page before requesting new Captcha sound");
            return; // cached sound data could not be restored
        }
        // Taken once and used for every range bound and header below. An empty sound gives 0,
        // which always leads to the 416 branch.
        final int soundByteSize = dataStream.size();

        // prepare response
        HttpHelper.smartDisallowCache(request, response);
        response.setContentType("audio/x-wav");
        response.addHeader("Content-Transfer-Encoding", "binary");

        // set sound file download filename
        boolean inPagePlayback = request.getParameter("d") != null;
        // Any 'd' parameter, even an empty one, suppresses the attachment header. Otherwise each
        // response gets a new name, e.g. captcha_<32 hex chars>.wav, even when the sound bytes
        // come from cache.
        if(!inPagePlayback) {
            final String guid = UUID.randomUUID().toString().replaceAll("-", "");
            final String filename = String.format("captcha_%s.wav", guid);
            response.addHeader("Content-Disposition", "attachment; filename=" + filename);
        }

        // write response data to stream
        OutputStream stream = null;
        try {
            stream = response.getOutputStream();

            // range request
            boolean rangeRequest = detectIosRangeRequest(request);
            // iOS clients fetch the file in several ranged requests. getSoundData serves these
            // from the session cache, so slices from separate requests come from the same bytes.
            if(rangeRequest) {
                final int[] range = getSoundByteRange(request);
                final int startByte = range[0];
                // End is clamped to the last byte. For example, with 1000 bytes, "bytes=100-5000"
                // gives 100-999 and a length of 900.
                final int endByte = Math.min(range[1], soundByteSize - 1);
                if(startByte < 0 || startByte > endByte) {
                    response.setStatus(HttpServletResponse.SC_REQUESTED_RANGE_NOT_SATISFIABLE);
                    response.addHeader("Content-Range", String.format("bytes */%d", soundByteSize));
                    return;
                }
                // Both ends are inclusive: a range of 0-0 is one byte.
                final int rangeByteSize = endByte - startByte + 1;
                response.setStatus(HttpServletResponse.SC_PARTIAL_CONTENT);
                response.addHeader("Accept-Ranges", "bytes");
                response.addHeader("Content-Length", String.valueOf(rangeByteSize));
                response.addHeader("Content-Range", String.format("bytes %d-%d/%d", startByte, endByte, soundByteSize));

                final byte[] rangeBytes = new byte[rangeByteSize];
                // toByteArray copies the whole sound before the slice is taken. The checks above
                // keep startByte + rangeByteSize within soundByteSize.
                System.arraycopy(dataStream.toByteArray(), startByte, rangeBytes, 0, rangeByteSize);
                stream.write(rangeBytes, 0, rangeByteSize);
            }
            else {
                // Only reached by non-iOS clients. A request for exactly "bytes=0-" gets a 206
                // status carrying the whole body, e.g. Content-Range "bytes 0-999/1000".
                boolean fakeRangeRequest = detectFakeRangeRequest(request);
                if(fakeRangeRequest) {
                    response.setStatus(HttpServletResponse.SC_PARTIAL_CONTENT);
                    response.addHeader("Accept-Ranges", "bytes");
                    response.addHeader("Content-Length", String.valueOf(soundByteSize));
                    response.addHeader("Content-Range", String.format("bytes %d-%d/%d", 0, soundByteSize - 1, soundByteSize));

                    stream.write(dataStream.toByteArray());
                    stream.flush();
                }
                else {
                    // no rangeRequest
                    response.addHeader("Accept-Ranges", "none");
                    // Plain 200 response. "Accept-Ranges: none" tells the client that ranges are
                    // not served.
                    dataStream.writeTo(stream);
                }
            }
        }
        catch (IOException e) {
            CaptchaLogging.logError(CaptchaServlet.class.getName(), "getSound",e);
        }
        finally {
            if (stream != null) {
                try {
                    stream.close();
                }
                catch (IOException ignored) {
                }
            }
        }        
    }

    /**
     * Returns cached bytes when the regeneration mode is NONE or the request is an iOS range
     * request; otherwise it always regenerates. A cache miss, or cached data that cannot be
     * decoded, falls through to generation.
     */
    protected static ByteArrayOutputStream getSoundData(final HttpServletRequest request, final Captcha captcha, final String instanceId) {
        // get regeneration sound
        final SoundRegenerationMode soundRegenerationMode = captcha.getSoundRegenerationMode();
        // Every mode other than NONE counts as regenerate-every-time.
        final boolean regenerateEveryTime = soundRegenerationMode != SoundRegenerationMode.NONE;

        // iOS range requests need the same sound data each time
        boolean rangeRequest = detectIosRangeRequest(request);

        // cache when sound regeneration mode none | ios range request mode
        boolean cacheMode = !regenerateEveryTime || rangeRequest;

        // load cached sound data
        if(cacheMode) {
            // Cache mode holds when regeneration is off, or when the request is an iOS range
            // request even though regeneration is on.
            final ByteArrayOutputStream dataStream = loadSoundData(request, instanceId);
            if(dataStream != null) {
                return dataStream;
            }
        }
        else {
            // sound regeneration mode != none; need to clear previously cached data
            clearSoundData(request, instanceId);
        }

        // generate sound data
        final ByteArrayOutputStream dataStream = generateSoundData(captcha, instanceId);

        // Stored only in cache mode. In regenerate mode the old entry was removed above, so a
        // later iOS range request cannot pick up an outdated copy.
        if(cacheMode) {
            // store sound data
            saveSoundData(request, instanceId, dataStream);
        }
        return dataStream;
    }

    /**
     * Codes are saved after getSound, in the same order as in getImage.
     */
    static ByteArrayOutputStream generateSoundData(final Captcha captcha, final String instanceId) {
        final ByteArrayOutputStream dataStream = captcha.getCaptchaBase().getSound(instanceId);

        // save Captcha codes in session
        captcha.saveCaptchaCodes(captcha);
        return dataStream;
    }

    /**
     * One Base64 string per instance, under "BDC_Cached_SoundData_" + instanceId. It is about 4/3
     * the size of the raw WAV. getSession(true) creates a session if none exists.
     */
    protected static void saveSoundData(final HttpServletRequest request, final String instanceId, final ByteArrayOutputStream dataStream) {
        final HttpSession session = request.getSession(true);
        if (session != null) {
            String encodedSound = Base64.encodeBytes(dataStream.toByteArray());
            session.setAttribute("BDC_Cached_SoundData_" + instanceId, encodedSound);
        }
    }

    /**
     * Returns null when the entry is missing or fails to decode. Callers treat both cases as a
     * cache miss.
     */
    protected static ByteArrayOutputStream loadSoundData(final HttpServletRequest request, final String instanceId) {
        final HttpSession session = request.getSession(true);
        if (session == null) {
            return null;
        }
        String encodedSound = (String)session.getAttribute("BDC_Cached_SoundData_" + instanceId);
        if(encodedSound == null) {
            return null; // cached data does not exist
        }
        final ByteArrayOutputStream dataStream = new ByteArrayOutputStream();
        try {
            dataStream.write(Base64.decode(encodedSound));
        }
        catch (Exception e) {
            CaptchaLogging.logError(CaptchaServlet.class.getName(), "loadSoundData",e);
            return null; // cached data could not be decoded
        }
        return dataStream;
    }

    /**
     * Called with getSession(true), so even a clear creates a session.
     */
    protected static void clearSoundData(final HttpServletRequest request, final String instanceId) {
        final HttpSession session = request.getSession(true);
        if (session != null) {
            session.removeAttribute("BDC_Cached_SoundData_" + instanceId);
        }
    }

    /**
     * Detects iOS range requests.
     *
     * @param request the servlet request
     * @return true when an iOS range request was detected
     */
    static boolean detectIosRangeRequest(final HttpServletRequest request) {
        // A null request is never treated as an iOS range request.
        if(request == null) {
            return false;
        }

        // A non-empty Range header is required. Then either an X-Playback-Session-Id header, or a
        // User-Agent containing "like mac os" or "like macos" in any case, qualifies.
        final boolean rangesHeaderRequest = StringHelper.hasValue(request.getHeader("Range"));
        if(rangesHeaderRequest) {
            final boolean apiPlayerRequest = StringHelper.hasValue(request.getHeader("X-Playback-Session-Id"));
            if(apiPlayerRequest) {
                return true;
            }

            final String userAgentHeader = request.getHeader("User-Agent");
            if(StringHelper.hasValue(userAgentHeader)) {
                final String userAgentLowercase = userAgentHeader.toLowerCase();
                final boolean iosPlayerRequest = userAgentLowercase.contains("like mac os") || userAgentLowercase.contains("like macos");
                if(iosPlayerRequest) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Extracts start and end byte sizes form user agent request.
     *
     * @param request the servlet request
     * @return start and end byte sizes in array
     */
    static int[] getSoundByteRange(final HttpServletRequest request) {
        // Defaults to {0, 0} when the header is missing or does not match. On the iOS path that
        // serves only byte 0.
        final int[] range = new int[2];
        final String rangeHeader = request.getHeader("Range");
        if(StringHelper.hasValue(rangeHeader)) {
            final Matcher matcher = BYTE_RANGE_PATTERN.matcher(rangeHeader);
            if(matcher.find()) {
                range[0] = parseRangeValue(matcher.group(1));
                range[1] = parseRangeValue(matcher.group(2));
            }
        }
        return range;
    }

    /**
     * The regex allows only digits, so this throws only when the value exceeds Integer.MAX_VALUE.
     * The fallback value turns an oversized start into a 416 response and clamps an oversized end
     * to the last byte.
     */
    private static int parseRangeValue(final String digits) {
        try {
            return Integer.parseInt(digits);
        }
        catch (NumberFormatException e) {
            return Integer.MAX_VALUE;
        }
    }

    /**
     * Detects fake user agent range requests.
     *
     * @param request the servlet request
     * @return true when fake range request was detected
     */
    static boolean detectFakeRangeRequest(final HttpServletRequest request) {
        // False for a null request or a missing or empty Range header.
        boolean matches = false;
        if(request != null) {
            final String rangeHeader = request.getHeader("Range");
            if(StringHelper.hasValue(rangeHeader)) {
                matches = Pattern.matches(WHOLE_BYTE_RANGE_PATTERN, rangeHeader);
            }
        }
        return matches;
    }

    /**
     * Gets the captcha validation result and writes it to the servlet response output stream.
     *
     * Reads CaptchaId from the 'c', Captcha user input from the 'i' and InstanceId from the 't' http request parameters.
     *
     * Result is returned as a JSON value.
     * @param request the servlet request
     * @param response the servlet response
     */
    static void getValidationResult(final HttpServletRequest request, final HttpServletResponse response) {
        // load Captcha
        final Captcha captcha = getCaptchaInstance(request);
        if (captcha == null) {
            // The messages in this method are method names, unlike the prose messages sent by the
            // other handlers.
            HttpHelper.badRequest(response, "getCaptchaInstance");
            return; // Captcha not found
        }

        // get InstanceId
        final String instanceId = getInstanceId(request);
        if(instanceId == null) {
            HttpHelper.badRequest(response, "getInstanceId");
            return; // invalid or missing InstanceId
        }

        // get userInput
        // load captcha validation result (true/false)
        final String userInput = getUserInput(request);
        response.setContentType("application/json");
        HttpHelper.smartDisallowCache(request, response);
        // userInput may be null when no usable parameter exists. It is passed on as is.
        final boolean isCorrect = captcha.ajaxValidate(userInput, instanceId);
        try {
            final PrintWriter writer = response.getWriter();
            final String data = getJsonValidationResult(isCorrect);
            writer.write(data);
            writer.close();
        }
        catch (IOException e) {
            CaptchaLogging.logError(CaptchaServlet.class.getName(), "getValidationResult",e);
        }
    }

    /**
     * Gets sound icon image from resources and writes it to the servlet response output stream.
     *
     * @param response the servlet response
     */
    static void getSoundIcon(final HttpServletResponse response) {
        getWebResource(response, ResourceHelper.icons + "bdc-sound-icon.gif", "image/gif");
    }

    /**
     * Gets small sound icon image from resources and writes it to the servlet response output stream.
     *
     * @param response the servlet response
     */
    static void getSmallSoundIcon(final HttpServletResponse response) {
        getWebResource(response, ResourceHelper.icons + "bdc-sound-small-icon.gif", "image/gif");
    }

    /**
     * Gets disabled sound icon image from resources and writes it to the servlet response output stream.
     *
     * @param response the servlet response
     */
    static void getDisabledSoundIcon(final HttpServletResponse response) {
        getWebResource(response, ResourceHelper.icons + "bdc-sound-disabled-icon.gif", "image/gif");
    }

    /**
     * Gets small disabled sound icon image from resources and writes it to the servlet response output stream.
     *
     * @param response the servlet response
     */
    static void getSmallDisabledSoundIcon(final HttpServletResponse response) {
        getWebResource(response, ResourceHelper.icons + "bdc-sound-small-disabled-icon.gif", "image/gif");
    }

    /**
     * Gets reload icon image from resources and writes it to the servlet response output stream.
     *
     * @param response the servlet response
     */
    static void getReloadIcon(final HttpServletResponse response) {
        getWebResource(response, ResourceHelper.icons + "bdc-reload-icon.gif", "image/gif");
    }

    /**
     * Gets small reload icon image from resources and writes it to the servlet response output stream.
     *
     * @param response the servlet response
     */
    static void getSmallReloadIcon(final HttpServletResponse response) {
        getWebResource(response, ResourceHelper.icons + "bdc-reload-small-icon.gif", "image/gif");
    }

    /**
     * Gets disabled reload icon image from resources and writes it to the servlet response output stream.
     *
     * @param response the servlet response
     */
    static void getDisabledReloadIcon(final HttpServletResponse response) {
        getWebResource(response, ResourceHelper.icons + "bdc-reload-disabled-icon.gif", "image/gif");
    }

    /**
     * Gets small disabled reload icon image from resources and writes it to the servlet response output stream.
     *
     * @param response the servlet response
     */
    static void getSmallDisabledReloadIcon(final HttpServletResponse response) {
        getWebResource(response, ResourceHelper.icons + "bdc-reload-small-disabled-icon.gif", "image/gif");
    }

    /**
     * Gets stylesheet from resources and writes it to the servlet response output stream.
     *
     * @param response the servlet response
     */
    static void getLayoutStyleSheet(final HttpServletResponse response) {
        getWebResource(response, ResourceHelper.styles + "bdc-layout-stylesheet.css", "text/css");
    }

    /**
     * Gets Captcha traditional API script include and writes it to the servlet response output stream.
     *
     * @param request the servlet request
     * @param response the servlet response
     */
    static void getScriptInclude(final HttpServletRequest request, final HttpServletResponse response) {
        final Captcha captcha = getCaptchaInstance(request);
        if (captcha == null) {
            HttpHelper.badRequest(response, "Captcha doesn't exist");
            return; // Captcha not found
        }

        // get InstanceId
        final String instanceId = getInstanceId(request);
        if (instanceId == null) {
            HttpHelper.badRequest(response, "Instance doesn't exist");
            return; // invalid or missing InstanceId
        }

        // The API script resource comes first, then the init script, then the optional remote
        // script.
        response.setContentType("text/javascript");
        PrintWriter writer = null;
        try {
            writer = response.getWriter();
            // write Captcha API script
            final byte[] apiScript = ResourceHelper.getResource(ResourceHelper.clientside + "bdc-traditional-api-script-include.js");
            // "UTF8" is a Java alias for UTF-8. The writer re-encodes using the response's own
            // character encoding.
            writer.write(new String(apiScript, "UTF8"));

            final String initScript = CaptchaScriptsHelper.getInitScriptMarkup(captcha, instanceId);
            writer.write(initScript);

            // RemoteScript support
            final boolean remoteScriptEnabled = captcha.isRemoteScriptEnabled();
            if (remoteScriptEnabled) {
                // write new line
                writer.write("\r\n");

                // get script markup
                final String remoteScript = CaptchaScriptsHelper.getRemoteScriptMarkup(request, captcha);
                writer.write(remoteScript);
            }
        } catch (IOException e) {
            CaptchaLogging.logError(CaptchaServlet.class.getName(), "getScriptInclude",e);
        }
        finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * Writes 'unknown command' message to the servlet response output stream.
     *
     * @param response the servlet response
     */
    static void unknownCommand(final HttpServletResponse response) {
        // Sent with the default 200 status, not an error status.
        try {
            final PrintWriter writer = response.getWriter();
            writer.write("unknown command");
            writer.close();
        }
        catch (IOException e) {
            CaptchaLogging.logError(CaptchaServlet.class.getName(), "unknownCommand", e);
        }
    }

    /**
     * Gets a Captcha web resource and writes it to the servlet response output stream.
     *
     * @param response the servlet response
     * @param resourcePath the web resource file path
     * @param contentType result data content type
     */
    static void getWebResource(final HttpServletResponse response, final String resourcePath, final String contentType) {
        OutputStream stream = null;
        try {
            // get resource stream
            stream = response.getOutputStream();
            // Content type is set before the body is written, which works because getOutputStream
            // alone does not commit the response.
            response.setContentType(contentType);
            final byte[] resource = ResourceHelper.getResource(resourcePath);
            stream.write(resource);
        }
        catch (IOException e) {
            Logger.getLogger(SimpleCaptchaServlet.class.getName()).logp(Level.SEVERE, CaptchaServlet.class.getName(), "getWebResource", "", e);
        }
        finally {
            if(stream != null) {
                try {
                    stream.close();
                }
                catch(IOException ignored) {
                }
            }
        }
    }

    /**
     * Checks if request user agent does not appear to be human, sends 429 error when detected.
     *
     * @param request the servlet request
     * @param response the servlet response
     * @param captcha the Captcha instance
     * @return true when request user agent appears to be a bot
     */
    static boolean isObviousBotRequest(final HttpServletRequest request, final HttpServletResponse response, final Captcha captcha) {
        // init request validator
        final CaptchaRequestValidator validator = new CaptchaRequestValidator(request, captcha.getCaptchaBase().getConfiguration());

        // record this request
        validator.recordRequest();

        // check for obvious bot attempts
        final boolean botAttempt = validator.isObviousBotAttempt(request);
        // recordRequest runs first, so a request rejected here still counts toward later checks.
        if(botAttempt) {
            HttpHelper.tooManyRequests(response, "isObviousBotAttempt");
            return true; // request handled
        }
        return false;
    }

    /**
     * Reads captcha 'c' parameter from the HTTP servlet request.
     *
     * @param request HTTP servlet request
     * @return returns captcha 'c' parameter
    */
    static String getCaptchaId(final HttpServletRequest request) {
        final String captchaIdParam = request.getParameter("c");
        if(!StringHelper.hasValue(captchaIdParam)) {
            return null; // empty captchaId
        }

        // only word characters are accepted
        final Pattern idPattern = Pattern.compile("^(\\w+)$");
        // \w accepts ASCII letters, digits and underscore only. Ids that fail this check never
        // reach getAttribute or Captcha.load.
        final boolean captchaParamValid = captchaIdParam.matches(idPattern.pattern());
        if(!captchaParamValid) {
            return null;
        }
        return captchaIdParam;
    }

    /**
     * Loads BotDetect Captcha instance from the HTTP servlet request.
     *
     * @param request HTTP servlet request
     * @return returns loaded Captcha instance
    */
    static Captcha getCaptchaInstance(final HttpServletRequest request) {
        // get CaptchaId from 'c' parameter
        final String captchaId = getCaptchaId(request);
        if(!StringHelper.hasValue(captchaId)) {
            return null;
        }

        // load Captcha instance by id
        final Object captchaInstance = request.getAttribute(captchaId);
        // An instance already stored as a request attribute under the same id is reused, so the
        // session is not loaded again.
        if(captchaInstance != null) {
            return (Captcha)captchaInstance;
        }
        // load Captcha in session
        return Captcha.load(request, captchaId);
    }

    /**
     * Reads InstanceId 't' parameter from the HTTP servlet request.
     *
     * @param request HTTP servlet request
     * @return returns 32 character lower-case hexadecimal string
    */
    static String getInstanceId(final HttpServletRequest request) {
        // get InstanceId from 't' parameter
        final String instanceIdParam = request.getParameter("t");
        if(!StringHelper.hasValue(instanceIdParam)) {
            return null;
        }

        // validate id length and type
        if(instanceIdParam.length() != 32) {
            // Ids must be exactly 32 characters long. The length is checked before the regex.
            return null;
        }
        // Lowercase hex only: an id with uppercase A-F is rejected.
        final Pattern idPattern = Pattern.compile("^([a-f0-9]+)$");
        final boolean instanceIdParamValid = instanceIdParam.matches(idPattern.pattern());
        if(!instanceIdParamValid) {
            return null;
        }
        return instanceIdParam;
    }

    /**
     * reads Captcha user input from the HTTP servlet request.
     *
     * Prefers default input param 'i', if exists.
     * Fallbacks to any 'non-special' parameter value, other than 'get', 'c', 't' and 'd' parameters.
     *
     * @param request HTTP servlet request
     * @return returns user input
    */
    static String getUserInput(final HttpServletRequest request) {
        // 'i' wins whenever it is non-empty.
        final String defaultUserInput = request.getParameter("i");
        if(StringHelper.hasValue(defaultUserInput)) {
            return defaultUserInput;
        }

        // Returns the first non-empty value found in getParameterMap key order.
        for(final String param : request.getParameterMap().keySet()) {
            if(param.equals("get") || param.equals("c") || param.equals("t") || param.equals("d")) {
                continue; // param role is known / irrelevant
            }
            final String anyUserInput = request.getParameter(param);
            if(StringHelper.hasValue(anyUserInput)) {
                return anyUserInput;
            }
        }
        return null;
    }

    /**
     * Gets data in JSON format.
     *
     * @param validationResult validation result detected by Captcha instance
     * @return validation result in JSON format
     */
    static String getJsonValidationResult(final boolean validationResult) {
        // Produces a bare JSON literal, "true" or "false".
        return String.valueOf(validationResult);
    }

    /**
     * Gets P and Hs values for protected-form and writes them in JSON to the servlet response.
     * @param request servlet request
     * @param response servlet response
     */
    static void getP(final HttpServletRequest request, final HttpServletResponse response) {
        // load Captcha
        final Captcha captcha = getCaptchaInstance(request);
        if (captcha == null) {
            HttpHelper.badRequest(response, "Captcha doesn't exist");
            return; // Captcha not found
        }

        // get InstanceId
        final String instanceId = getInstanceId(request);
        if (instanceId == null) {
            HttpHelper.badRequest(response, "Instance doesn't exist");
            return; // invalid or missing InstanceId
        }

        // protected-form passive puzzle-captcha values
        final P p = captcha.genPw(instanceId);

        // save instanceId captcha in session
        captcha.savePw(captcha);

        // Holds the values from genPw that savePw has already stored, inserted verbatim into
        // {"sp":"...","hs":"..."}.
        final String data = String.format("{\"sp\":\"%s\",\"hs\":\"%s\"}", p.getSP(), p.getHs());
        response.setContentType("application/json");
        HttpHelper.smartDisallowCache(request, response);
        try {
            final PrintWriter writer = response.getWriter();
            writer.write(data);
            writer.close();
        }
        catch (IOException e) {
            CaptchaLogging.logError(CaptchaServlet.class.getName(), "getP",e);
        }
    }

    @Override
    public String getServletInfo() {
        return "Captcha request handling servlet.";
    }
}
