package com.pelretia.botdetect.internal.core;

import com.pelretia.botdetect.configuration.ICaptchaConfiguration;
import com.pelretia.botdetect.internal.core.captchacode.Code;
import com.pelretia.botdetect.internal.core.captchacode.CodeCollection;

/**
 * The traditional API engine: one captcha id, a new instance id per object, codes kept in a
 * CodeCollection by instance id.
 */
public class CaptchaBase extends AbstractCaptchaBase {

	private final String captchaId;
	/**
	 * Created once per object and never changes.
	 */
	private final String instanceId = newId();
	private CodeCollection codeCollection = new CodeCollection();

	public CaptchaBase(String captchaId, ICaptchaConfiguration configuration) {
		super(configuration);
		this.captchaId = captchaId;
	}

	public String getCaptchaId() {
		return this.captchaId;
	}

	public String getInstanceId() {
		return this.instanceId;
	}

	public CodeCollection getCodeCollection() {
		return this.codeCollection;
	}

	/**
	 * A null collection is ignored, so codes always have a place.
	 */
	public void setCodeCollection(CodeCollection codeCollection) {
		if (codeCollection != null) {
			this.codeCollection = codeCollection;
		}
	}

	Code loadCode(String instanceId) {
		return this.codeCollection.get(instanceId);
	}

	/**
	 * A null code removes the entry instead of storing null. put also drops the timed-out codes of
	 * other instances.
	 */
	void saveCode(String instanceId, Code code) {
		if (code != null) {
			this.codeCollection.put(instanceId, code);
		} else {
			this.codeCollection.remove(instanceId);
		}
	}
}
