package com.pelretia.botdetect.internal.infrastructure.p;

import java.io.Serializable;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The P issued for each id, the latest one per id.
 */
public class PC implements Serializable {

	private static final long serialVersionUID = 1L;
	private static final SecureRandom random = new SecureRandom();
	private final Map<String, P> items = new HashMap<String, P>();

	/**
	 * Issues, stores and returns a new P for the id. Entries older than timeoutSeconds are
	 * dropped first.
	 */
	public synchronized P genP(String id, int timeoutSeconds) {
		long now = System.currentTimeMillis() / 1000;
		for (Iterator<P> it = this.items.values().iterator(); it.hasNext();) {
			// Strictly greater, so an entry exactly timeoutSeconds old is kept.
			if (now - it.next().getSP() > timeoutSeconds) {
				it.remove();
			}
		}
		byte[] bytes = new byte[16];
		random.nextBytes(bytes);
		StringBuilder hs = new StringBuilder();
		for (byte b : bytes) {
			// Each byte gives two hex digits, so 16 bytes make 32 characters; the byte -1 formats
			// as "ff".
			hs.append(String.format("%02x", b));
		}
		P p = new P(hs.toString(), now);
		// A new P replaces any earlier one for the same id.
		this.items.put(id, p);
		return p;
	}

	/**
	 * The P last issued for the id, or null.
	 */
	public synchronized P getP(String id) {
		return this.items.get(id);
	}
}
