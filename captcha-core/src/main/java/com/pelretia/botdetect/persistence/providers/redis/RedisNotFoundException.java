package com.pelretia.botdetect.persistence.providers.redis;

/**
 * Thrown when the Jedis client library is not on the classpath.
 */
public class RedisNotFoundException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	/**
	 * Unchecked, so the RedisConnection constructor can throw it without a throws clause.
	 */
	public RedisNotFoundException(String message) {
		super(message);
	}

}
