package com.pelretia.botdetect.persistence.providers.memcached;

import com.pelretia.botdetect.persistence.IPersistenceConnection;
import com.pelretia.botdetect.persistence.ISimplePersistenceProvider;

import net.spy.memcached.MemcachedClient;

/**
 * Keeps each value under its key (the client Java-serializes it), expiring after the code timeout.
 */
public class MemcachedPersistenceProvider implements ISimplePersistenceProvider {

	private final MemcachedClient client;
	private final int codeTimeout;

	public MemcachedPersistenceProvider(MemcachedClient client, int codeTimeout) {
		this.client = client;
		this.codeTimeout = codeTimeout;
	}

	public void save(String key, Object value) {
		// Memcached reads expirations up to 30 days as seconds from now, so codeTimeout counts in
		// seconds.
		client.set(key, codeTimeout, value);
	}

	public Object load(String key) {
		return client.get(key);
	}

	public boolean contains(String key) {
		// This fetches the whole value; a following load fetches again, and the entry may expire
		// in between.
		return client.get(key) != null;
	}

	public void remove(String key) {
		client.delete(key);
	}

	/**
	 * Memcached drops expired entries itself, so nothing is left to clear.
	 */
	public void clear() {
	}

	public IPersistenceConnection getConnection() {
		return client::shutdown;
	}

}
