package com.pelretia.botdetect.internal.support;

import com.pelretia.botdetect.persistence.SimplePersistenceProviderType;

/**
 * The Simple API defaults: the captcha defaults plus the persistence provider.
 */
public final class SimpleCaptchaDefaults extends CaptchaDefaults {

	private SimpleCaptchaDefaults() {
	}

	/**
	 * HSQLDB needs its library on the classpath, or HSQLDBConnection throws
	 * HSQLDBNotFoundException.
	 */
	public static final SimplePersistenceProviderType PERSISTENCE_PROVIDER = SimplePersistenceProviderType.HSQLDB;
}
