/*
 * Builds a persistence provider for captcha codes from the captcha configuration, using the
 * storage backend chosen by the caller. getProvider switches on the backend type and calls one of
 * three private builders. Each builder opens a connection from the configured settings and wraps
 * it, with the configured code timeout, in the matching provider. The class keeps no state besides
 * its logger and cannot be instantiated.
 */
package com.pelretia.botdetect.web.servlet.persistence;

import com.pelretia.botdetect.configuration.ISimpleCaptchaConfiguration;
import com.pelretia.botdetect.persistence.ISimplePersistenceProvider;
import com.pelretia.botdetect.persistence.SimplePersistenceProviderType;
import com.pelretia.botdetect.persistence.providers.hsqldb.HSQLDBConnection;
import com.pelretia.botdetect.persistence.providers.hsqldb.HSQLDBPersistenceProvider;
import com.pelretia.botdetect.persistence.providers.memcached.MemcachedConnection;
import com.pelretia.botdetect.persistence.providers.memcached.MemcachedPersistenceProvider;
import com.pelretia.botdetect.persistence.providers.redis.RedisConnection;
import com.pelretia.botdetect.persistence.providers.redis.RedisPersistenceProvider;

import java.util.logging.Level;
import java.util.logging.Logger;

public class SimplePersistenceProviderFactory {
    /**
     * Only the Memcached builder uses this logger, to record construction failures.
     */
    private static final Logger log = Logger.getLogger(SimplePersistenceProviderFactory.class.getName());

    /**
     * Private so the class is only reached through its static methods.
     */
    private SimplePersistenceProviderFactory() {
    }

    /**
     * A null type makes the switch throw NullPointerException, and a type without a case throws
     * UnsupportedOperationException. Each call builds a new connection, since nothing is cached
     * here.
     */
    public static ISimplePersistenceProvider getProvider(SimplePersistenceProviderType persistenceProviderType,
                                                         ISimpleCaptchaConfiguration botDetectSettings) {

        ISimplePersistenceProvider provider = null;
        switch (persistenceProviderType) {
            case HSQLDB:
                provider = getHSQLDBPersistenceProvider(botDetectSettings);
                break;
            case REDIS:
                provider = getRedisPersistenceProvider(botDetectSettings);
                break;
            case MEMCACHED:
                provider = getMemcachedPersistenceProvider(botDetectSettings);
                break;
            default:
                throw new UnsupportedOperationException("Captcha persistence provider not implemented");
        }
        return provider;
    }

    /**
     * Host, port, timeout, password and the SSL flag all come from the configuration. Exceptions
     * are not caught, so they reach the caller of getProvider.
     */
    private static ISimplePersistenceProvider
        getRedisPersistenceProvider(ISimpleCaptchaConfiguration botDetectSettings) {
        RedisConnection redisConnection = new RedisConnection(botDetectSettings.getRedisHost(),
            botDetectSettings.getRedisPort(), botDetectSettings.getRedisConnectionTimeout(),
            botDetectSettings.getRedisPassword(), botDetectSettings.getRedisIsSSL());

        return new RedisPersistenceProvider(redisConnection.getConnection(), botDetectSettings.getCodeTimeout());
    }

    /**
     * Unlike the other builders, this one catches any exception, logs it at SEVERE and returns
     * null. So getProvider can return null for MEMCACHED.
     */
    private static ISimplePersistenceProvider
        getMemcachedPersistenceProvider(ISimpleCaptchaConfiguration botDetectSettings) {
        MemcachedPersistenceProvider memcachedPersistenceProvider = null;
        try {
            MemcachedConnection memcachedConnection = new MemcachedConnection(botDetectSettings.getMemcachedAddress());
            memcachedPersistenceProvider = new MemcachedPersistenceProvider(memcachedConnection.getConnection(),
                botDetectSettings.getCodeTimeout());
        } catch (Exception ex) {
            log.log(Level.SEVERE, "getMemcachedPersistenceProvider()", ex);
        }
        return memcachedPersistenceProvider;
    }

    /**
     * Connects with the configured database, user name and password. Failures propagate to the
     * caller.
     */
    private static ISimplePersistenceProvider
        getHSQLDBPersistenceProvider(ISimpleCaptchaConfiguration botDetectSettings) {
        HSQLDBConnection hsqldbConnection = new HSQLDBConnection(botDetectSettings.getHSQLDBDatabase(),
            botDetectSettings.getHSQLDBUsername(), botDetectSettings.getHSQLDBPassword());
        return new HSQLDBPersistenceProvider(hsqldbConnection.getConnection(), botDetectSettings.getCodeTimeout());
    }

}
