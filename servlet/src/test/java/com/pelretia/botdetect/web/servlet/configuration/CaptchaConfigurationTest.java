/*
 * Checks that CaptchaConfiguration reads context parameters and replaces an out-of-range value
 * with a fallback.
 */
package com.pelretia.botdetect.web.servlet.configuration;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockServletContext;

class CaptchaConfigurationTest {

	@Test
	void readsContextParametersAndFallsBackOnOutOfRangeValues() {
		MockServletContext context = new MockServletContext();
		context.addInitParameter("BDC_codeTimeout", "600");
		context.addInitParameter("BDC_imageWidth", "5000");
		context.addInitParameter("BDC_imageHeight", "60");
		MockHttpServletRequest request = new MockHttpServletRequest(context);
		request.setContextPath("/app");

		CaptchaConfiguration configuration = new CaptchaConfiguration(request);

		assertEquals(600, configuration.getCodeTimeout());
		// The width of 5000 is rejected and 250 is used, while the height of 60 is kept.
		assertEquals(250, configuration.getImageSize().getWidth());
		assertEquals(60, configuration.getImageSize().getHeight());
		// No path parameter is set, so /botdetectcaptcha follows the context path /app.
		assertEquals("/app/botdetectcaptcha", configuration.getServletRequestPath());
	}
}
