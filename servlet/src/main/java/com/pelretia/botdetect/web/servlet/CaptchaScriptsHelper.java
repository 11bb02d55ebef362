package com.pelretia.botdetect.web.servlet;

import com.pelretia.botdetect.FrameworkHelper;
import com.pelretia.botdetect.FrameworkType;
import com.pelretia.botdetect.JavaScriptHelper;
import com.pelretia.botdetect.PascalString;
import com.pelretia.botdetect.RandomGenerator;
import com.pelretia.botdetect.internal.core.CaptchaBase;
import com.pelretia.botdetect.internal.infrastructure.crypto.RSAEncryption;
import com.pelretia.botdetect.internal.infrastructure.io.Base64;
import com.pelretia.botdetect.internal.support.CaptchaDefaults;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

/**
 * Provides methods that generate the JavaScript markup used by the CAPTCHA instances on the client (browser).
 *
 */
public final class CaptchaScriptsHelper {
    // Matches a run of non-digits followed by digits; replacing with "$1$3" keeps only the first non-digit
    // of the run and the digits (ex. "abc123" becomes "a123").
    private static final String FIRST_ALPHA_ONLY_PATTERN = "([^\\d])([^\\d]*?)(\\d+)";
    // Extracts major version (indicating major changes), minor version (indicating minor changes), and the patch
    // (indicating the revision level).
    private static final String VERSION_PATTERN = "(?<major>[^\\.]+)\\.(?<minor>[^\\.]+)\\.(?<patch>.+)";

    private CaptchaScriptsHelper() { }

    /**
     * Generates the JavaScript initialization method markup necessary to setup CAPTCHA functionality.
     *
     * @param captcha  the {@code captcha} object from which the JavaScript initialization method parameters are derived
     * @param instanceId  the captcha instance ID passed as the second argument of the client-side initialization method
     * @return  the JavaScript initialization method markup
     */
    public static String getInitScriptMarkup(
            Captcha captcha,
            String instanceId) {
        // The arguments are positional, so their order fixes which value each client parameter
        // receives. Strings and the lowercased color-mode name go through JavaScriptHelper.string,
        // while the three timeout and delay numbers are inserted raw.
        return String.format(
                "BotDetect.Init(%s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s);",
                JavaScriptHelper.string(captcha.getCaptchaId()),
                JavaScriptHelper.string(instanceId),
                JavaScriptHelper.string(captcha.getUserInputID()),
                JavaScriptHelper.bool(captcha.isAutoUppercaseInput()),
                JavaScriptHelper.bool(captcha.isAutoFocusInput()),
                JavaScriptHelper.bool(captcha.isAutoClearInput()),
                JavaScriptHelper.bool(captcha.isAutoReloadExpiredCaptchas()),
                captcha.getCodeTimeout(),
                captcha.getAutoReloadTimeout(),
                captcha.getSoundStartDelay(),
                JavaScriptHelper.bool(captcha.isLimitSoundRegeneration()),
                JavaScriptHelper.string(captcha.getImageColorMode().name().toLowerCase()),
                JavaScriptHelper.bool(captcha.isJavaScriptRequired()),
                JavaScriptHelper.bool(captcha.getConfiguration().isTestModeEnabled()));
    }

    /**
     * Generates the JavaScript markup that includes the remote script, passing it an encrypted token built
     * from the product version and the CAPTCHA settings.
     *
     * @param request  the {@code HttpServletRequest} whose server name is included in the token
     * @param captcha  the {@code captcha} object from which the remote script API parameters are derived
     * @return  the JavaScript remote script markup
     */
    public static String getRemoteScriptMarkup(HttpServletRequest request, Captcha captcha) {
        // The token is the concatenation of these PascalString appends in exactly this order, so
        // reordering or removing any append changes the encrypted payload.
        StringBuilder sb = new StringBuilder();

        // Parses the product version into its major, minor and patch parts.
        String major = "0";
        String minor = "0";
        String patch = "0";
        String productVersion = CaptchaBase.getProductInfo().get("version");

        Pattern pattern = Pattern.compile(VERSION_PATTERN);
        Matcher matcher = pattern.matcher(productVersion);

        if (matcher.find()) {
            // Keeps only the first non-digit of a run followed by digits (e.g. "abc12" > "a12").
            major = matcher.group(1).replaceAll(FIRST_ALPHA_ONLY_PATTERN, "$1$3");
            minor = matcher.group(2).replaceAll(FIRST_ALPHA_ONLY_PATTERN, "$1$3");
            // Only major and minor are shortened; the patch is kept as matched.
            patch = matcher.group(3);
        }

        PascalString.append(sb, "0");
        PascalString.append(sb, "3");
        PascalString.append(sb, "1");
        PascalString.append(sb, major);
        PascalString.append(sb, minor);
        PascalString.append(sb, patch);
        // The random salt makes the token differ on every call, even with identical settings.
        PascalString.append(sb, RandomGenerator.generateSalt(8));
        PascalString.append(sb, "5");
        PascalString.append(sb, "0");
        PascalString.append(sb, "0");

        // Framework types other than JSP and JSF keep application "3" and version "0".
        String application = "3";
        String applicationVersion = "0";
        FrameworkType frameworkType = captcha.getFrameworkType();

        switch(frameworkType) {
            case JSP:
                application = "300";
                applicationVersion = FrameworkHelper.getJspVersion();
                break;
            case JSF:
                application = "301";
                applicationVersion = FrameworkHelper.getJsfVersion();
                break;
        }

        PascalString.append(sb, application);
        PascalString.append(sb, applicationVersion);

        PascalString.append(sb, "0");
        PascalString.append(sb, "0");
        PascalString.append(sb, "1");

        String language = captcha.getLocale();
        PascalString.append(sb, language);

        // The image size is written as decimal text.
        String width = Integer.toString(captcha.getImageSize().getWidth());
        String height = Integer.toString(captcha.getImageSize().getHeight());

        PascalString.append(sb, width);
        PascalString.append(sb, height);
        PascalString.append(sb, "1");
        PascalString.append(sb, "0");
        PascalString.append(sb, "3");

        // The server name comes from the request, so the token depends on the host the page was
        // requested through.
        String serverName = request.getServerName();
        PascalString.append(sb, serverName);

        String configRaw = "";

        // getBytes with "US-ASCII" replaces non-ASCII characters, such as those in a locale or
        // server name, with '?'.
        try {
            configRaw = Base64.encodeBytes(RSAEncryption.encrypt(
                    sb.toString().getBytes(
                            "US-ASCII"),
                    CaptchaDefaults.REMOTE_TOKEN_PUBLIC_KEY));
        } catch (Exception e) {
            // A failure is only logged, and the markup is still returned with an empty token.
            System.err.println("CaptchaScriptsHelper.getRemoteScriptIncludeMarkup.id:" + e);
        }

        // Makes sure we do not have '+', '/' and '=' characters in our Base64 string.
        String token = configRaw.replace('+', '-').replace('/', '_').replace("=", "");

        StringBuilder remoteScriptMarkup = new StringBuilder();

        // The loader runs inside try/catch so script errors do not break the page. It inserts an
        // async script before the first script element, using the page's own protocol.
        remoteScriptMarkup.append("  try{(function(){var bdrsn = document.createElement('script'); " +
                "bdrsn.type = 'text/javascript'; bdrsn.async = true; " +
                "bdrsn.src = " +
                "document.location.protocol + '//remote.pelretia.com/include.js?i=");
        remoteScriptMarkup.append(token);

        remoteScriptMarkup.append("'; var fsn = document.getElementsByTagName('script')[0]; " +
                "fsn.parentNode.insertBefore(bdrsn, fsn);})();} catch(err){}");

        return remoteScriptMarkup.toString();
    }

}
