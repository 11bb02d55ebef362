package com.pelretia.botdetect.internal.infrastructure.p;

import java.io.Serializable;

/**
 * One issued pair: hs (random 32 lowercase hex) and sp (issue time in seconds).
 */
public class P implements Serializable {

	private static final long serialVersionUID = 1L;
	private final String hs;
	/**
	 * Seconds since the epoch, compared by PC with timeouts in seconds.
	 */
	private final long sp;

	public P(String hs, long sp) {
		this.hs = hs;
		this.sp = sp;
	}

	public String getHs() {
		return this.hs;
	}

	public long getSP() {
		return this.sp;
	}
}
