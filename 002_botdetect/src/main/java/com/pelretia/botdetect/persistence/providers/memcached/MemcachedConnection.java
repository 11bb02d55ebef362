package com.pelretia.botdetect.persistence.providers.memcached;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.List;

import net.spy.memcached.MemcachedClient;

/**
 * Opens the Memcached client, one per JVM; a shut down client is opened again on the next use.
 */
public class MemcachedConnection {

	private static MemcachedClient client;

	private final List<InetSocketAddress> addresses;

	public MemcachedConnection(List<InetSocketAddress> addresses) {
		try {
			Class.forName("net.spy.memcached.MemcachedClient");
		} catch (ClassNotFoundException ex) {
			throw new MemcachedNotFoundException("Memcached persistence needs the spymemcached library on the classpath");
		}
		this.addresses = addresses;
	}

	public MemcachedClient getConnection() throws IOException {
		synchronized (MemcachedConnection.class) {
			if (client == null || client.getConnection().isShutDown()) {
				client = new MemcachedClient(addresses);
			}
			return client;
		}
	}

}
