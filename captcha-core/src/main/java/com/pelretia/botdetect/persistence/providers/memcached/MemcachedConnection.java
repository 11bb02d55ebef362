package com.pelretia.botdetect.persistence.providers.memcached;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.spy.memcached.MemcachedClient;

/**
 * Opens the Memcached client, one per JVM for each list of servers; a shut down client is opened
 * again on the next use.
 */
public class MemcachedConnection {

	private static final Map<List<InetSocketAddress>, MemcachedClient> clients =
			new HashMap<List<InetSocketAddress>, MemcachedClient>();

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
			// List equality means the same addresses in the same order share a client; a reordered
			// list gets its own.
			MemcachedClient client = clients.get(addresses);
			// A shut down client, e.g. one closed through a provider's getConnection(), is
			// replaced by a new one.
			if (client == null || client.getConnection().isShutDown()) {
				client = new MemcachedClient(addresses);
				clients.put(addresses, client);
			}
			return client;
		}
	}

}
