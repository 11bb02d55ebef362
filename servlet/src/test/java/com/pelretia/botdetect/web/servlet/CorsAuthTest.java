/*
 * Checks which Referer origins CorsAuth accepts for a given server name.
 */
package com.pelretia.botdetect.web.servlet;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;

class CorsAuthTest {

	/**
	 * Builds a request with a fixed client address and the given server name and Referer, then
	 * returns CorsAuth's verdict.
	 */
	static boolean allowed(String serverName, String referer) throws Exception {
		MockHttpServletRequest request = new MockHttpServletRequest();
		request.setRemoteAddr("192.0.2.10");
		request.setServerName(serverName);
		request.addHeader("Referer", referer);
		return new CorsAuth(request).isClientAllowed();
	}

	@Test
	void allowsSameRootDomainAndSameIpFrontEndsOnly() throws Exception {
		// A host under the same root domain passes even with different letter case; when the
		// server name is an IP, only the identical IP passes.
		assertTrue(allowed("captcha.example.test", "https://www.Example.test/form"));
		assertFalse(allowed("captcha.example.test", "https://www.other.test/form"));
		assertTrue(allowed("192.0.2.1", "http://192.0.2.1/form"));
		assertFalse(allowed("192.0.2.1", "http://192.0.2.2/form"));
		assertFalse(allowed("192.0.2.1", "http://www.example.test/form"));
	}
}
