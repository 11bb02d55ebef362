/*
 * Builds two client-side script snippets from a SimpleCaptcha's settings. getInitScriptMarkup
 * formats one init call from fourteen captcha and configuration values. getRemoteScriptMarkup
 * appends a fixed sequence of fields with PascalString.append: constants, the product version
 * split into three parts, a random salt, locale, image size, a client framework code, a
 * persistence provider code and the server name. It then RSA-encrypts the ASCII bytes under a
 * built-in public key, turns them into URL-safe Base64, and embeds that as the query value of an
 * asynchronously loaded script.
 */
package com.pelretia.botdetect.web.servlet;

import com.pelretia.botdetect.JavaScriptHelper;
import com.pelretia.botdetect.PascalString;
import com.pelretia.botdetect.RandomGenerator;
import com.pelretia.botdetect.internal.core.SimpleCaptchaBase;
import com.pelretia.botdetect.internal.infrastructure.crypto.RSAEncryption;
import com.pelretia.botdetect.internal.infrastructure.io.Base64;
import com.pelretia.botdetect.internal.support.CaptchaDefaults;
import com.pelretia.botdetect.persistence.SimplePersistenceProviderType;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

/**
 * Helper class to get JavaScript markup.
 */
public final class SimpleCaptchaScriptsHelper {

    /**
     * A pattern that keeps the first non-digit character and drops the remaining
     * non-digit characters before the following number.
     */
    private static final String FIRST_ALPHA_ONLY_PATTERN = "([^\\d])([^\\d]*?)(\\d+)";

    /**
     * A pattern for breaking out the version information into its major, minor and patch parts.
     */
    private static final String VERSION_PATTERN = "(?<major>[^\\.]+)\\.(?<minor>[^\\.]+)\\.(?<patch>.+)";

    /**
     * Only static methods are offered, so construction is blocked.
     */
    private SimpleCaptchaScriptsHelper() {}

    /**
     * Generates init script markup used to initialize the client-side BotDetect library.
     *
     * @param captcha The current CAPTCHA instance
     * @return The init script markup
     */
    public static String getInitScriptMarkup(final SimpleCaptcha captcha, final String captchaId) {
            // Arguments are positional, so adding or reordering one shifts every later one. Flags
            // go through JavaScriptHelper.bool and text through JavaScriptHelper.string, while the
            // three timing values are inserted as raw numbers.
            return String.format(
                "BotDetect.init(%s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s);",
                JavaScriptHelper.string(captcha.getCaptchaStyleName()),
                JavaScriptHelper.string(captchaId),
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
     * Get include script markup for including remote script on the CAPTCHA request page.
     *
     * @param request HttpServletRequest object
     * @param captcha Simple captcha object
     * @return Include script markup
     */
    public static String getRemoteScriptMarkup(final HttpServletRequest request, final SimpleCaptcha captcha, final Map<String, String> paramMap) {
        // Field order is positional, so each append below must stay in sequence.
        StringBuilder sb = new StringBuilder();
        PascalString.append(sb, "0");
        PascalString.append(sb, "3");
        PascalString.append(sb, "1");

        // product version
        String major = "0";
        // The "0" defaults keep all three version fields present when the version string does not
        // match VERSION_PATTERN.
        String minor = "0";
        String patch = "0";

        String version = SimpleCaptchaBase.getProductInfo().get("version");
        Matcher matcher = Pattern.compile(VERSION_PATTERN).matcher(version);

        if (matcher.find()) {
            major = matcher.group(1).replaceAll(FIRST_ALPHA_ONLY_PATTERN, "$1$3");
            minor = matcher.group(2).replaceAll(FIRST_ALPHA_ONLY_PATTERN, "$1$3");
            patch = matcher.group(3);
        }

        PascalString.append(sb, major);
        PascalString.append(sb, minor);
        PascalString.append(sb, patch);

        // A new salt on each call makes the plaintext, and so the token, differ between page loads
        // even when the settings are the same.
        PascalString.append(sb, RandomGenerator.generateSalt(8));

        // fixed values
        PascalString.append(sb, "5");
        PascalString.append(sb, "0");
        PascalString.append(sb, "0");
        PascalString.append(sb, "3");
        PascalString.append(sb, "0");
        PascalString.append(sb, "0");
        PascalString.append(sb, "0");
        PascalString.append(sb, "1");

        PascalString.append(sb, captcha.getLocale());
        PascalString.append(sb, Integer.toString(captcha.getImageSize().getWidth()));
        PascalString.append(sb, Integer.toString(captcha.getImageSize().getHeight()));

        PascalString.append(sb, "2");

        // client-side framework
        String clientSideFrameworkValue = paramMap.get("clientSideFramework");
        // Only 2, 200, 201 and 203 pass through; any other value, including a missing key, is sent
        // as "0".
        if ("2".equals(clientSideFrameworkValue)) {
            PascalString.append(sb, "2");
        } else if ("200".equals(clientSideFrameworkValue)) {
            PascalString.append(sb, "200");
        } else if ("201".equals(clientSideFrameworkValue)) {
            PascalString.append(sb, "201");
        } else if ("203".equals(clientSideFrameworkValue)) {
            PascalString.append(sb, "203");
        } else {
            PascalString.append(sb, "0");  // Invalid
        }

        // persistence provider
        SimplePersistenceProviderType persistenceProviderType = captcha.getConfiguration().getPersistenceProviderType();
        // Redis and Memcached get their own codes; every other provider type shares "1".
        switch (persistenceProviderType) {
            case REDIS: {
                PascalString.append(sb, "11");
                break;
            }
            case MEMCACHED: {
                PascalString.append(sb, "12");
                break;
            }
            default:
                PascalString.append(sb, "1");
                break;
        }

        PascalString.append(sb, request.getServerName());

        // If encoding or encryption fails, the error is printed and b64 stays empty, so the script
        // is still emitted with an empty i value.
        String b64 = "";
        try {
            b64 = Base64.encodeBytes(
                    RSAEncryption.encrypt(sb.toString().getBytes("US-ASCII"),
                                          CaptchaDefaults.REMOTE_TOKEN_PUBLIC_KEY)
            );
        } catch (Exception e) {
            System.err.println("SimpleCaptchaScriptsHelper.getRemoteScriptIncludeMarkup.id:" + e);
        }

        // Maps Base64 to its URL-safe alphabet and drops padding, so the token can sit in the
        // query string without escaping.
        String id = b64.replace('+', '-').replace('/', '_').replace("=", "");
        StringBuilder remoteScriptMarkup = new StringBuilder();
        // The self-invoking function inside try/catch keeps any loader error from reaching the
        // page. The new script inherits the page's protocol and is inserted before the first
        // existing script element.
        remoteScriptMarkup.append("  try{(function(){");
        remoteScriptMarkup.append("var bdrsn = document.createElement('script'); bdrsn.type = 'text/javascript'; bdrsn.async = true; bdrsn.src = document.location.protocol + '//remote.pelretia.com/include.js?i=");
        remoteScriptMarkup.append(id);
        remoteScriptMarkup.append("'; var fsn = document.getElementsByTagName('script')[0]; ");
        remoteScriptMarkup.append("fsn.parentNode.insertBefore(bdrsn, fsn);");
        remoteScriptMarkup.append("})();} catch(err){}");
        return remoteScriptMarkup.toString();
    }
}
