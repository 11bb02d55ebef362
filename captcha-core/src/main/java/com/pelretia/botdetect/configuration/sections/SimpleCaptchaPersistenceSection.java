/*
 * Wraps the leaf values of the captchaPersistence element; string and boolean getters answer null
 * when their element is missing, and the provider type is parsed from text.
 */
package com.pelretia.botdetect.configuration.sections;

import com.pelretia.botdetect.persistence.SimplePersistenceProviderType;

import org.w3c.dom.Element;

/**
 * The captchaPersistence element: which store keeps the captcha codes and how to reach it.
 */
public class SimpleCaptchaPersistenceSection extends SimpleSection {

	public SimpleCaptchaPersistenceSection(Element element) {
		super(readLeafValues(element));
	}

	/**
	 * HSQLDB, REDIS or MEMCACHED; UNKNOWN when absent or not recognised.
	 */
	public SimplePersistenceProviderType getPersistenceProviderType() {
		return SimplePersistenceProviderType.parseString(getString("persistenceProviderType"));
	}

	public String getRedisHost() {
		return getString("redisHost");
	}

	public Integer getRedisPort() {
		// Integer.valueOf throws NumberFormatException for a missing or non-numeric redisPort,
		// e.g. "abc", instead of returning null.
		return getInteger("redisPort");
	}

	public Integer getRedisConnectionTimeout() {
		return getInteger("redisConnectionTimeout");
	}

	public String getRedisPassword() {
		return getString("redisPassword");
	}

	public Boolean getRedisIsSSL() {
		return getBoolean("redisIsSSL");
	}

	/**
	 * One raw string; splitting it into socket addresses is left to the caller.
	 */
	public String getMemcachedAddressString() {
		return getString("memcachedAddress");
	}

	public String getHSQLDBDatabase() {
		return getString("hsqldbDatabase");
	}

	public String getHSQLDBUsername() {
		return getString("hsqldbUsername");
	}

	public String getHSQLDBPassword() {
		return getString("hsqldbPassword");
	}
}
