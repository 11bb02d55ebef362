package com.pelretia.botdetect.persistence.providers;

import com.pelretia.botdetect.persistence.ISimplePersistenceProvider;
import com.pelretia.botdetect.persistence.providers.memcached.MemcachedConnection;
import com.pelretia.botdetect.persistence.providers.memcached.MemcachedPersistenceProvider;

import java.net.InetSocketAddress;
import java.util.Collections;

class MemcachedPersistenceProviderTest extends PersistenceProviderTest {

	ISimplePersistenceProvider provider(int codeTimeout) throws Exception {
		MemcachedConnection connection =
				new MemcachedConnection(Collections.singletonList(new InetSocketAddress("127.0.0.1", 11211)));
		return new MemcachedPersistenceProvider(connection.getConnection(), codeTimeout);
	}

}
