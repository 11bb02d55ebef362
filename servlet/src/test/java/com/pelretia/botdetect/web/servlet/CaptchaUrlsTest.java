/*
 * Renders captcha markup against mock servlet objects and checks that the handler URLs start with
 * the context path and carry the captcha name and instance id.
 */
package com.pelretia.botdetect.web.servlet;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelretia.botdetect.web.servlet.configuration.SimpleCaptchaFileConfigurationTest;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockServletContext;

class CaptchaUrlsTest {

	static void assertContains(String html, String expected) {
		assertTrue(html.contains(expected), () -> expected + " not in " + html);
	}

	@Test
	void captchaRendersHandlerUrlsWithIdsAndIconVariants() {
		MockServletContext context = new MockServletContext();
		// Small icons are turned on by this context parameter, which is why the small reload and
		// sound icon names are expected below.
		context.addInitParameter("BDC_useSmallIcons", "true");
		context.addInitParameter("BDC_locale", "fr-FR");
		MockHttpServletRequest request = new MockHttpServletRequest(context);
		request.setContextPath("/app");

		Captcha captcha = Captcha.load(request, "exampleCaptcha");
		String html = captcha.getHtml();
		// Ampersands appear as &amp; because the URLs sit inside HTML attributes.
		String ids = "&amp;c=exampleCaptcha&amp;t=" + captcha.getCurrentInstanceId();

		assertContains(html, "src=\"/app/botdetectcaptcha?get=image" + ids + "\"");
		assertContains(html, "<script src=\"/app/botdetectcaptcha?get=script-include" + ids + "\"");
		assertContains(html, "href=\"/app/botdetectcaptcha?get=layout-stylesheet\"");
		assertContains(html, "src=\"/app/botdetectcaptcha?get=reload-small-icon\"");
		assertContains(html, "src=\"/app/botdetectcaptcha?get=sound-small-disabled-icon\"");
	}

	@Test
	void simpleCaptchaRendersStyleNameAndCaptchaId(@TempDir Path dir) throws Exception {
		// The shared config file sets the endpoint path /simple-captcha-endpoint and defines the
		// contactCaptcha style.
		MockHttpServletRequest request = new MockHttpServletRequest(
				SimpleCaptchaFileConfigurationTest.contextWithConfigFile(dir));
		request.setContextPath("/app");

		SimpleCaptcha captcha = SimpleCaptcha.load(request, "contactCaptcha");
		String html = captcha.getHtml();
		String ids = "&amp;c=contactCaptcha&amp;t=" + captcha.getCurrentCaptchaId();

		assertContains(html, "src=\"/app/simple-captcha-endpoint?get=image" + ids + "\"");
		assertContains(html, "<script src=\"/app/simple-captcha-endpoint?get=script-include" + ids + "\"");
		assertContains(html, "href=\"/app/simple-captcha-endpoint?get=layout-stylesheet\"");
		// No small-icon setting is made here, so the plain reload icon is expected.
		assertContains(html, "src=\"/app/simple-captcha-endpoint?get=reload-icon\"");
	}
}
