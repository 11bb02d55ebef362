package com.pelretia.botdetect.persistence.providers.redis;

public final class RedisDefaults {

	/** No password: Jedis then sends no AUTH. */
	public static final String PASSWORD = null;

	/**
	 * Holds constants only. The private constructor keeps it from being instantiated.
	 */
	private RedisDefaults() {
	}

}
