package com.pelretia.botdetect.web.servlet;

import com.pelretia.botdetect.SoundRegenerationMode;
import com.pelretia.botdetect.internal.infrastructure.resources.ResourceHelper;
import com.pelretia.botdetect.internal.infrastructure.text.StringHelper;
import com.pelretia.botdetect.web.CaptchaHttpCommand;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Serializable;
import java.util.Set;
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
 * Captcha request handling servlet.
 */
public class CaptchaServlet
        extends HttpServlet
{
    private static final long serialVersionUID = 1L;
    private static final Logger log = Logger.getLogger(CaptchaServlet.class
            .getName());


    /** BDC Experimental */
    public static final Pattern BYTE_RANGE_PATTERN = Pattern
            .compile("bytes=([0-9]+)-([0-9]+)");
    /**
     * This is a regular expression: "$" anchors the end. It is not a literal dollar sign.
     */
    public static final String WHOLE_BYTE_RANGE_PATTERN = "bytes=0-$";


    /**
     * Process the HTTP Get request
     * 
     * @param request
     *            HttpServletRequest object containing client request
     * @param response
     *            HttpServletResponse object for the response
     * @exception ServletException
     *                if a servlet-specific error occurs
     * @exception IOException
     *                if a read/write error occurs
     */
    @Override
    public void doGet(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException
    {
        // The value of "get" selects the handler. The default branch answers every command not
        // listed here.
        CaptchaHttpCommand captchaCommand =
                CaptchaHttpCommand
                        .getCaptchaCommand(request.getParameter("get"));
        switch (captchaCommand) {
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
                getScriptInclude(response);
                break;
            case GET_LAYOUT_STYLE_SHEET:
                getLayoutStyleSheet(response);
                break;
                
            default:
                unknownCommand(response);
                break;
        }
    }
    

    /**
     * Gets Captcha image
     */
    static void getImage(HttpServletRequest request, HttpServletResponse response) {
        OutputStream out = null;
        Captcha captchaInstance = getCaptchaInstance(request);
        if (captchaInstance == null) {
            HttpHelper.badRequest(response, "Captcha doesn't exist");
            return;
        }
        final String instanceId = getInstanceId(request);
        if (instanceId == null) {
            HttpHelper.badRequest(response, "Instance doesn't exist");
            return;
        }
        
        /* clear sound upon new image request */
        CaptchaServlet.clearSoundData(request, instanceId);
        
        /* set the image content type */
        final String imageFormatName = captchaInstance.getImageFormat()
                .name().toLowerCase();
        response.setContentType("image/" + imageFormatName);
        
        /* disallow image client-side caching */
        HttpHelper.smartDisallowCache(request, response);
        
        /* generate & output image bytes */
        ByteArrayOutputStream imageStream =
                captchaInstance.getCaptchaBase().getImage(instanceId);
        /* re-save Captcha in the collection, it may have changed */
        captchaInstance.saveCaptchaCodes(captchaInstance);
        
        try {
            out = response.getOutputStream();
            imageStream.writeTo(out);
            
        } catch (IOException e) {
            log.logp(Level.SEVERE, CaptchaServlet.class.getName(), "getImage",
                     e.toString());
            
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
                
            } catch (IOException e) {
                log.logp(Level.INFO, CaptchaServlet.class.getName(),
                         "getImage.out.close", e.toString());
            }
        }
    }

    
    /**
     * Gets Captcha sound
     */
    static void getSound(HttpServletRequest request, HttpServletResponse response) {
        OutputStream out = null;
        Captcha captchaInstance = getCaptchaInstance(request);
        if (captchaInstance == null) {
            HttpHelper.badRequest(response, "Captcha doesn't exist");
            return;
        }
        if (!captchaInstance.isSoundEnabled()) {
            HttpHelper.badRequest(response, "Sound disabled");
            return;
        }
        String instanceId = getInstanceId(request);
        if (instanceId == null) {
            HttpHelper.badRequest(response, "Instance doesn't exist");
            return;
        }
        
        /* generate & output Captcha sound bytes */
        final ByteArrayOutputStream soundBytes =
                getSoundData(request, captchaInstance, instanceId);
        // Checked before any header is set, so a missing sound still becomes a plain 404.
        if (soundBytes == null) {
            HttpHelper.badRequest(response,
                "Please reload the form page before requesting new Captcha sound");
            return;
        }
        final int soundLength = soundBytes.size();
        
        /* disallow sound caching */
        HttpHelper.smartDisallowCache(request, response);
        
        /* set the sound content type */
        final String contentType = "audio/x-wav";
        response.setContentType(contentType);
        response.addHeader("Content-Transfer-Encoding", "binary");
        
        /* in-page playback flag */
        String inPagePlaybackMark = request.getParameter("d");
        final boolean inPagePlayback = (inPagePlaybackMark != null);
        // The attachment disposition is added only when "d" is absent. The random hex name makes
        // each download file unique.
        if (!inPagePlayback) {
            final String guid = UUID.randomUUID().toString().replaceAll("-","");
            final String fileName = String.format("captcha_%s.wav", guid);
            response.addHeader("Content-Disposition", "attachment; filename=" + fileName);
        }
        
        try {
            out = response.getOutputStream();
            
            /* BDC Experimental */
            if (detectIosRangeRequest(request)) {
                int[] byteRange = getSoundByteRange(request);
                // The end is clamped to the last byte, so an open or oversized end still serves up
                // to the end. A start past the end gives range0 > range1, which is rejected below.
                int range0 = byteRange[0], range1 = Math.min(byteRange[1], soundLength - 1);
                // This is also reached when the Range header does not match BYTE_RANGE_PATTERN.
                // getSoundByteRange then leaves both bounds at 0, and only byte 0 is served when
                // the sound is non-empty.
                if (range0 < 0 || range0 > range1) {
                    response.setStatus(HttpServletResponse.SC_REQUESTED_RANGE_NOT_SATISFIABLE);
                    // Per HTTP range semantics, a 416 reply names the full length with "*" in
                    // place of a range.
                    response.addHeader("Content-Range", String.format("bytes */%d", soundLength));
                    return;
                }
                int toWrite = range1 - range0 + 1;
                response.setStatus(HttpServletResponse.SC_PARTIAL_CONTENT);
                response.addHeader("Accept-Ranges", "bytes");
                response.addHeader("Content-Length", String.valueOf(toWrite));
                response.addHeader("Content-Range", String.format("bytes %d-%d/%d", range0, range1, soundLength));
                
                byte[] responseBytes = new byte[toWrite];
                // Copies the bytes in [range0, range1] inclusive. With a 1000-byte sound and
                // "bytes=100-1999", range1 is clamped to 999 and toWrite is 900.
                System.arraycopy(soundBytes.toByteArray(), range0, responseBytes, 0, toWrite);
                out.write(responseBytes, 0, toWrite);
                                
            } else if (detectFakeRangeRequest(request)) {
                response.setStatus(HttpServletResponse.SC_PARTIAL_CONTENT);
                response.addHeader("Accept-Ranges", "bytes");
                response.addHeader("Content-Length", String.valueOf(soundLength));
                response.addHeader("Content-Range", String.format("bytes %d-%d/%d", 0, soundLength - 1, soundLength));
                out.write(soundBytes.toByteArray());
                out.flush();
                
            } else {
                /* normal non-iOS case */
                response.addHeader("Accept-Ranges", "none");
                soundBytes.writeTo(out);
            }
            
        } catch (IOException e) {
            System.err.println("CaptchaServlet.getSound:" + e);
            log.log(Level.SEVERE, e.getMessage());
            
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
                
            } catch (IOException e) {
                log.log(Level.WARNING, e.getMessage());
            }
        }
    }


    /**
     * Generates or loads the Captcha sound cache from the session
     */
    protected static ByteArrayOutputStream getSoundData(HttpServletRequest request,
                                                     Captcha captchaInstance, String instanceId) {
        final boolean noRegeneration = captchaInstance
                .getSoundRegenerationMode() == SoundRegenerationMode.NONE;
        // iOS players fetch the same sound in several range requests. Every piece must come from
        // one cached byte stream, or the pieces would belong to different generated sounds.
        final boolean useCache = noRegeneration || detectIosRangeRequest(request);
        
        if (useCache) {
            /* use cache when requested */
            final ByteArrayOutputStream soundBytes =
                    loadSoundData(request, instanceId);
            if (soundBytes != null) {
                return soundBytes;
            }
            
        } else {
            /* clear sound from cache when caching is disabled */
            CaptchaServlet.clearSoundData(request, instanceId);
        }
        
        /* when not, generate it new */
        final ByteArrayOutputStream soundBytes =
                generateSoundData(captchaInstance, instanceId);
        // Sound is saved only on the cached path. A session without the attribute regenerates the
        // sound on the next request.
        if (useCache) {
            /* cache if requested */
            saveSoundData(request, instanceId, soundBytes);
        }
        return soundBytes;
    }
    
    
    static ByteArrayOutputStream generateSoundData(final Captcha captchaInstance,
                                                final String instanceId) {
        final ByteArrayOutputStream soundStream =
                captchaInstance.getCaptchaBase().getSound(instanceId);
        /* re-save Captcha in the collection, it may have changed */
        captchaInstance.saveCaptchaCodes(captchaInstance);
        return soundStream;
    }


    /**
     * Saves Captcha sound byte stream to cache
     */
    protected static void saveSoundData(HttpServletRequest request,
                                        String instanceId, ByteArrayOutputStream soundBytes) {
        // getSession(true) creates a session if none exists, so even image requests can start one.
        HttpSession session = request.getSession(true);
        /* prevent NPE if sessions are supposedly disabled */
        if (session != null) {
            // SoundDataHelper is an inner class, so it needs an enclosing CaptchaServlet instance.
            // A throwaway one is created for that.
            SoundDataHelper cachedSound = (new CaptchaServlet())
                    .new SoundDataHelper();
            cachedSound.setSoundBytes(soundBytes);
            
            // One cache entry per instance id. The key must stay identical in the save, load and
            // clear methods.
            final String cacheName = "BDC_Cached_SoundData_" + instanceId;
            session.setAttribute(cacheName, cachedSound);
        }
    }


    /**
     * Loads the cached Captcha sound byte stream
     */
    protected static ByteArrayOutputStream loadSoundData(HttpServletRequest request,
                                                         String instanceId) {
        final HttpSession session = request.getSession(true);
        /* prevent NPE if sessions are supposedly disabled */
        if (session == null) {
            return null;
        }
        
        final String cacheName = "BDC_Cached_SoundData_" + instanceId;
        final SoundDataHelper cachedSound =
                (SoundDataHelper) session.getAttribute(cacheName);
        if (cachedSound == null) {
            return null;
        }
        return cachedSound.getSoundBytes();
    }


    /**
     * Clears the cached Captcha sound byte stream
     */
    protected static void clearSoundData(HttpServletRequest request,
                                         String instanceId) {
        final HttpSession session = request.getSession(true);
        /* prevent NPE if sessions are supposedly disabled */
        if (session == null) {
            return;
        }
        
        final String cacheName = "BDC_Cached_SoundData_" + instanceId;
        session.removeAttribute(cacheName);
    }


    /**
     * BDC Experimental HTTP Range byte ranges support for iOS browsers
     */
    static boolean detectIosRangeRequest(HttpServletRequest request) {
        // Both X-Playback-Session-Id and Range must be non-empty. A Range header alone goes to
        // detectFakeRangeRequest.
        boolean bytesRange = false;
        if (request != null) {
            final String sessionId = request.getHeader("X-Playback-Session-Id");
            final String rangeHeader = request.getHeader("Range");
            if (StringHelper.hasValue(sessionId)
                    && StringHelper.hasValue(rangeHeader)) {
                /* both headers contain values and are thus present in the request */
                bytesRange = true;
            }
        }
        return bytesRange;
    }


    /**
     * BDC Experimental HTTP Range byte ranges support for iOS browsers
     * 
     * @param request
     *            HTTP servlet request object containing range information
     * @return two-element integer array, 0th element is range start, 1st
     *         element is range end
     */
    static int[] getSoundByteRange(HttpServletRequest request) {
        int[] byteRange = new int[2];
        final String headerValue = request.getHeader("Range");
        if (StringHelper.hasValue(headerValue)) {
            Matcher matcher = BYTE_RANGE_PATTERN.matcher(headerValue);
            if (matcher.find()) {
                byteRange[0] = parseRangeBound(matcher.group(1));
                byteRange[1] = parseRangeBound(matcher.group(2));
            }
        }
        return byteRange;
    }


    private static int parseRangeBound(String digits) {
        try {
            return Integer.parseInt(digits);
        } catch (NumberFormatException e) {
            // The pattern admits only digits, so this is reached only on int overflow. MAX_VALUE
            // as a start then exceeds range1 and turns into a 416 instead of an exception.
            return Integer.MAX_VALUE;
        }
    }


    /**
     * BDC Experimental HTTP Range byte ranges support for iOS browsers
     */
    static boolean detectFakeRangeRequest(HttpServletRequest request) {
        boolean fakeRequest = false;
        if (request != null) {
            final String rangeHeader = request.getHeader("Range");
            // Pattern.matches needs the whole header to match, so only exactly "bytes=0-"
            // qualifies. Any explicit end byte fails.
            if (StringHelper.hasValue(rangeHeader)
                    && Pattern.matches(WHOLE_BYTE_RANGE_PATTERN, rangeHeader)) {
                /* the Range header asks for the whole content */
                fakeRequest = true;
            }
        }
        return fakeRequest;
    }


    /**
     * Get user input validation result
     */
    static void getValidationResult(HttpServletRequest request, HttpServletResponse response) {
        /* get Captcha instance */
        Captcha captchaInstance = getCaptchaInstance(request);
        if (captchaInstance == null) {
            HttpHelper.badRequest(response, "getCaptchaInstance");
            return;
        }
        
        /* get Captcha identifier */
        String instanceId = getInstanceId(request);
        if (instanceId == null) {
            HttpHelper.badRequest(response, "getInstanceId");
            return;
        }
        
        /* get user input from HttpRequest */
        String userInput = getUserInput(request);
        
        /* set the JSON content type */
        final String jsonContentType = "application/json";
        response.setContentType(jsonContentType);
        /* disallow validation result caching */
        HttpHelper.smartDisallowCache(request, response);
        
        /* evaluate user input and get validation result */
        boolean ajaxValidateResult = captchaInstance.ajaxValidate(userInput, instanceId);
        /* re-save Captcha in the collection, it may have changed */
        captchaInstance.saveCaptchaCodes(captchaInstance);
        
        try {
            PrintWriter out = response.getWriter();
            String jsonValidationResult = getJsonValidationResult(ajaxValidateResult);
            out.write(jsonValidationResult);
            out.close();
            
        } catch (IOException e) {
            log.log(Level.SEVERE, e.toString());
        }
    }
    

    /**
     * Get Captcha default big sound icon bytes
     */
    static void getSoundIcon(HttpServletResponse response) {
        final String iconPath = ResourceHelper.icons + "bdc-sound-icon.gif";
        final String resourceContentType = "image/gif";
        getWebResource(response, iconPath, resourceContentType);
    }


    /**
     * Gets Captcha default small sound icon bytes
     */
    static void getSmallSoundIcon(HttpServletResponse response) {
        final String iconPath = ResourceHelper.icons + "bdc-sound-small-icon.gif";
        final String resourceContentType = "image/gif";
        getWebResource(response, iconPath, resourceContentType);
    }


    /**
     * Gets Captcha default disabled big sound icon bytes
     */
    static void getDisabledSoundIcon(HttpServletResponse response) {
        final String iconPath = ResourceHelper.icons + "bdc-sound-disabled-icon.gif";
        final String resourceContentType = "image/gif";
        getWebResource(response, iconPath, resourceContentType);
    }


    /**
     * Gets Captcha default disabled small sound icon bytes
     */
    static void getSmallDisabledSoundIcon(HttpServletResponse response) {
        final String iconPath =
                ResourceHelper.icons + "bdc-sound-small-disabled-icon.gif";
        final String resourceContentType = "image/gif";
        getWebResource(response, iconPath, resourceContentType);
    }


    /**
     * Gets Captcha default reload icon bytes
     */
    static void getReloadIcon(HttpServletResponse response) {
        final String iconPath = ResourceHelper.icons + "bdc-reload-icon.gif";
        final String resourceContentType = "image/gif";
        getWebResource(response, iconPath, resourceContentType);
    }


    /**
     * Gets Captcha default small reload icon bytes
     */
    static void getSmallReloadIcon(HttpServletResponse response) {
        final String iconPath = ResourceHelper.icons + "bdc-reload-small-icon.gif";
        final String resourceContentType = "image/gif";
        getWebResource(response, iconPath, resourceContentType);
    }


    /**
     * Gets Captcha default disabled reload icon bytes
     */
    static void getDisabledReloadIcon(HttpServletResponse response) {
        final String iconPath =
                ResourceHelper.icons + "bdc-reload-disabled-icon.gif";
        final String resourceContentType = "image/gif";
        getWebResource(response, iconPath, resourceContentType);
    }


    /**
     * Gets Captcha default disabled small reload icon bytes
     */
    static void getSmallDisabledReloadIcon(HttpServletResponse response) {
        final String iconPath =
                ResourceHelper.icons + "bdc-reload-small-disabled-icon.gif";
        final String resourceContentType = "image/gif";
        getWebResource(response, iconPath, resourceContentType);
    }


    /**
     * Gets BotDetect Captcha default style sheet bytes
     */
    static void getLayoutStyleSheet(HttpServletResponse response) {
        final String stylePath = ResourceHelper.styles + "bdc-layout-stylesheet.css";
        final String styleContentType = "text/css";
        getWebResource(response, stylePath, styleContentType);
    }


    /**
     * Gets BotDetect Captcha script include bytes
     */
    static void getScriptInclude(HttpServletResponse response) {
        final String scriptPath =
                ResourceHelper.clientside + "bdc-script-include.js";
        final String scriptContentType = "text/javascript";
        getWebResource(response, scriptPath, scriptContentType);
    }

    
    /**
     * Unknown HTTP GET command handler
     */
    static void unknownCommand(HttpServletResponse response) {
        /* flush out the string message */
        try {
            PrintWriter out = response.getWriter();
            out.write("unknown command");
            out.close();
        } catch (IOException e) {
            log.log(Level.SEVERE, e.toString());
        }
    }

    
    /**
     * Writes a web resource to the response with the given content type
     */
    static void getWebResource(HttpServletResponse response,
                                       String resourcePath, String resourceContentType) {
        OutputStream out = null;
        
        try {
            // The content type is set after the stream is obtained. This still works as long as
            // nothing has been written or committed yet.
            out = response.getOutputStream();
            
            /* Set the content-type */
            response.setContentType(resourceContentType);
            
            /* write resource bytes */
            final byte[] imageBytes = ResourceHelper.getResource(resourcePath);
            out.write(imageBytes);
            
        } catch (IOException e) {
            log.logp(Level.SEVERE, CaptchaServlet.class.getName(),
                     "getWebResource", e.toString());
            
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (Exception e) {
                    log.logp(Level.INFO, CaptchaServlet.class.getName(),
                             "getWebResource.out.close", e.toString());
                }
            }
        }
    }

    
    /** 
     * Loads correct Captcha instance from the request or the stored state
     */
    static Captcha getCaptchaInstance(HttpServletRequest request) {
        /* read Captcha id from request */
        final String captchaId = request.getParameter("c");
        
        /* check Captcha id for validity */
        if (!StringHelper.hasValue(captchaId)) {
            return null;
        }
        
        /* Captcha may be available as a request attribute */
        final Object captchaDefaultInstance = request.getAttribute(captchaId);
        // A Captcha placed as a request attribute under the same id takes precedence over the
        // stored one.
        if (captchaDefaultInstance != null) {
            return (Captcha) captchaDefaultInstance;
        }
        
        /* otherwise load the stored Captcha instance */
        return Captcha.load(request, captchaId);
    }
    

    /**
     * Reads & validates request-submitted Captcha instanceId identifier
     */
    static String getInstanceId(HttpServletRequest request) {
        /* read instanceId identifier from request */
        final String instanceIdentifier = request.getParameter("t");
        
        /* check instanceId identifier for validity */
        if (!StringHelper.hasValue(instanceIdentifier)) {
            return null;
        }
        // Valid ids are exactly 32 word characters, for example a UUID with its dashes removed.
        // Anything else counts as no instance.
        if (instanceIdentifier.length() != 32) {
            return null;
        }
        if (!(instanceIdentifier.matches("^(\\w+)$"))) {
            return null;
        }
        
        return instanceIdentifier;
    }
    

    /**
     * Reads & parses the user Captcha input
     */
    static String getUserInput(HttpServletRequest request) {
        /* try reading the standard input paramater key */
        String userInput = request.getParameter("i");
        if (StringHelper.hasValue(userInput)) {
            return userInput;
        }
        
        /* attempt to read the first user input value that's not a BotDetect Captcha backend call parameter */
        for (String userInputKey : (Set<String>) request.getParameterMap().keySet()) {
            if (!userInputKey.equals("get")
                    && !userInputKey.equals("c")
                    && !userInputKey.equals("t")
                    && !userInputKey.equals("d")) {
                userInput = request.getParameter(userInputKey);
                if (StringHelper.hasValue(userInput)) {
                    return userInput;
                }
            }
        }
        
        /* nothing found, no user Captcha input too */
        return null;
    }


    /**
     * Returns JSON string used for Captcha Ajax validation
     */
    static String getJsonValidationResult(boolean validationResult) {
        // The JSON body is the bare literal true or false.
        return String.valueOf(validationResult);
    }


    /**
     * Returns a short description of the servlet.
     */
    @Override
    public String getServletInfo() {
        return "Captcha request handling servlet.";
    }

    
    /**
     * Helper class serializing sound byte array
     */
    class SoundDataHelper implements Serializable {
        private static final long serialVersionUID = 1L;
        /**
         * Transient, so the sound bytes are not written when the session is serialized. After
         * deserialization this is null, and loadSoundData then reports no cache, which leads to
         * regeneration.
         */
        private transient ByteArrayOutputStream soundBytes;
        
        public SoundDataHelper() {
        }
        
        public ByteArrayOutputStream getSoundBytes() {
            return soundBytes;
        }
        
        public void setSoundBytes(ByteArrayOutputStream soundBytes) {
            this.soundBytes = soundBytes;
        }
    }
}
