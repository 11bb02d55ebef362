package com.pelretia.botdetect.persistence.providers;

import com.pelretia.botdetect.persistence.ISimplePersistenceProvider;
import com.pelretia.botdetect.persistence.providers.redis.RedisConnection;
import com.pelretia.botdetect.persistence.providers.redis.RedisDefaults;
import com.pelretia.botdetect.persistence.providers.redis.RedisPersistenceProvider;

class RedisPersistenceProviderTest extends PersistenceProviderTest {

	ISimplePersistenceProvider provider(int codeTimeout) {
		RedisConnection connection = new RedisConnection("127.0.0.1", 6379, 2000, RedisDefaults.PASSWORD, false);
		return new RedisPersistenceProvider(connection.getConnection(), codeTimeout);
	}

}
