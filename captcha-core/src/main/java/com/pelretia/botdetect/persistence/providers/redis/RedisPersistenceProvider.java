/*
 * Stores captcha values in Redis through a Jedis pool. Each call borrows one connection and
 * returns it to the pool when its try block ends.
 */
package com.pelretia.botdetect.persistence.providers.redis;

import com.pelretia.botdetect.internal.infrastructure.io.Serialization;
import com.pelretia.botdetect.persistence.IPersistenceConnection;
import com.pelretia.botdetect.persistence.ISimplePersistenceProvider;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;

/**
 * Keeps each value Java-serialized under its key, expiring after the code timeout.
 */
public class RedisPersistenceProvider implements ISimplePersistenceProvider {

	private final JedisPool pool;
	private final int codeTimeout;

	public RedisPersistenceProvider(JedisPool pool, int codeTimeout) {
		this.pool = pool;
		this.codeTimeout = codeTimeout;
	}

	public void save(String key, Object value) {
		try (Jedis jedis = pool.getResource()) {
			// SETEX stores the value and sets its expiry in seconds in one command, so Redis
			// removes the key after codeTimeout seconds.
			jedis.setex(key, codeTimeout, Serialization.serialize(value));
		}
	}

	public Object load(String key) {
		String value;
		try (Jedis jedis = pool.getResource()) {
			value = jedis.get(key);
		}
		// A missing or expired key gives null without calling Serialization; deserializing happens
		// after the connection is back in the pool.
		return (value == null) ? null : Serialization.deserialize(value);
	}

	public boolean contains(String key) {
		try (Jedis jedis = pool.getResource()) {
			return jedis.exists(key);
		}
	}

	public void remove(String key) {
		try (Jedis jedis = pool.getResource()) {
			jedis.del(key);
		}
	}

	/**
	 * Redis drops expired keys itself, so nothing is left to clear.
	 */
	public void clear() {
	}

	public IPersistenceConnection getConnection() {
		return pool::close;
	}

}
