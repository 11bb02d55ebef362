package com.pelretia.botdetect.web.servlet.persistence;

import com.pelretia.botdetect.persistence.IPersistenceProvider;
import com.pelretia.botdetect.web.servlet.configuration.CaptchaConfiguration;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * Helper class provides methods for persistence creation
 */
public final class PersistenceHelper {
	/**
	 * Gets JSP persistence
	 * @param request page request
	 * @return JSP persistence 
	 */
	public static CaptchaPersistence getJspPersistence(HttpServletRequest request) {
		// Passing true creates a session when none exists, so every call binds the request to a
		// session.
		final HttpSession session = request.getSession(true);
		
		final IPersistenceProvider jspPersistenceProvider = new JavaSessionPersistenceProvider(session);
		// The configuration is built from the request rather than the session created above.
		final CaptchaConfiguration captchaConfiguration = new CaptchaConfiguration(request);
		return new CaptchaPersistence(jspPersistenceProvider,
				captchaConfiguration);
	}
}
