/*
 * Hands out a Jedis connection pool shared by every instance with the same host, port, timeout,
 * password and SSL flag; RedisPersistenceProvider borrows connections from it.
 */
package com.pelretia.botdetect.persistence.providers.redis;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.pool2.impl.GenericObjectPoolConfig;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;

/**
 * Opens the Jedis pool, one per JVM for each server and settings; a closed pool is opened again
 * on the next use.
 */
public class RedisConnection {

	/**
	 * Keyed by all five settings joined with colons; getConnection touches it only under the class
	 * lock.
	 */
	private static final Map<String, JedisPool> pools = new HashMap<String, JedisPool>();

	private final String host;
	private final int port;
	private final int connectionTimeout;
	private final String password;
	private final boolean isSSL;

	public RedisConnection(String host, int port, int connectionTimeout, String password, boolean isSSL) {
		try {
			// Loading a Jedis class here makes a missing library fail at construction, as
			// RedisNotFoundException.
			Class.forName("redis.clients.jedis.JedisPool");
		} catch (ClassNotFoundException ex) {
			throw new RedisNotFoundException("Redis persistence needs the Jedis library on the classpath");
		}
		this.host = host;
		this.port = port;
		this.connectionTimeout = connectionTimeout;
		this.password = password;
		this.isSSL = isSSL;
	}

	public JedisPool getConnection() {
		synchronized (RedisConnection.class) {
			String settings = host + ":" + port + ":" + connectionTimeout + ":" + password + ":" + isSSL;
			JedisPool pool = pools.get(settings);
			// A closed pool, for example one closed through the provider's
			// getConnection().close(), is replaced by a new one with default pool settings.
			if (pool == null || pool.isClosed()) {
				pool = new JedisPool(new GenericObjectPoolConfig<Jedis>(), host, port, connectionTimeout, password, isSSL);
				pools.put(settings, pool);
			}
			return pool;
		}
	}

}
