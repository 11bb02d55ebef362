package com.pelretia.botdetect.persistence.providers.memcached;

/**
 * Thrown when the spymemcached client library is not on the classpath.
 */
public class MemcachedNotFoundException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	/**
	 * Unchecked, so the MemcachedConnection constructor need not declare it.
	 */
	public MemcachedNotFoundException(String message) {
		super(message);
	}

}
