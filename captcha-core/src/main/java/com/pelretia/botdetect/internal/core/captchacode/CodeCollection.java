package com.pelretia.botdetect.internal.core.captchacode;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The codes of one captcha, by instance id. Timed-out codes are dropped whenever a code is added.
 */
public class CodeCollection implements Serializable {

	private static final long serialVersionUID = 1L;
	private final Map<String, Code> codes = new HashMap<String, Code>();

	public synchronized Code get(String instanceId) {
		return this.codes.get(instanceId);
	}

	/**
	 * Pruning happens only on put, so get can still return a timed-out code until the next put.
	 * Codes with a zero delay are never pruned.
	 */
	public synchronized void put(String instanceId, Code code) {
		for (Iterator<Code> it = this.codes.values().iterator(); it.hasNext();) {
			if (it.next().isDelayElapsed()) {
				it.remove();
			}
		}
		this.codes.put(instanceId, code);
	}

	public synchronized void remove(String instanceId) {
		this.codes.remove(instanceId);
	}
}
