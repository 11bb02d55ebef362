/*
 * Keeps the codes of the Simple API in a persistence provider, keyed by captcha id. Each instance
 * gets a fresh id, and all settings come from AbstractCaptchaBase. loadCode reads straight from
 * the provider, and saveCode hands over to SimpleCaptchaPersistence.
 */
package com.pelretia.botdetect.internal.core;

import com.pelretia.botdetect.configuration.ISimpleCaptchaConfiguration;
import com.pelretia.botdetect.internal.core.captchacode.Code;
import com.pelretia.botdetect.persistence.ISimplePersistenceProvider;
import com.pelretia.botdetect.web.SimpleCaptchaPersistence;

/**
 * The Simple API engine: one captcha style, a new captcha id per object, codes kept in the
 * persistence provider under the captcha id.
 */
public class SimpleCaptchaBase extends AbstractCaptchaBase {

	private final String captchaStyleName;
	/**
	 * A new id per object, so two instances share a code only when the same id is passed to their
	 * methods.
	 */
	private final String captchaId = newId();
	private final SimpleCaptchaPersistence persistence;

	public SimpleCaptchaBase(String captchaStyleName, ISimpleCaptchaConfiguration configuration,
			ISimplePersistenceProvider persistenceProvider) {
		super(configuration);
		this.captchaStyleName = captchaStyleName;
		this.persistence = new SimpleCaptchaPersistence(persistenceProvider);
	}

	public String getCaptchaStyleName() {
		return this.captchaStyleName;
	}

	public String getCaptchaId() {
		return this.captchaId;
	}

	Code loadCode(String captchaId) {
		ISimplePersistenceProvider provider = this.persistence.getPersistenceProvider();
		// Without a provider, loadCode finds nothing, so getImage makes a new code and validate
		// returns false.
		return provider == null ? null : (Code) provider.load(captchaId);
	}

	void saveCode(String captchaId, Code code) {
		this.persistence.saveCode(captchaId, code);
	}
}
