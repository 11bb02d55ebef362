/*
 * Extends the captcha settings with what the Simple API adds: the user input element and tab
 * index, the persistence store with its Redis, Memcached or HSQLDB connection settings, the
 * backend host name, and the endpoint's response headers.
 */
package com.pelretia.botdetect.configuration;

import com.pelretia.botdetect.configuration.sections.models.SimpleCaptchaResourceSectionData;
import com.pelretia.botdetect.persistence.ISimplePersistenceProvider;
import com.pelretia.botdetect.persistence.SimplePersistenceProviderType;

import java.net.InetSocketAddress;
import java.util.List;

/**
 * The Simple API settings: the captcha settings of one captcha style plus persistence and
 * endpoint settings.
 */
public interface ISimpleCaptchaConfiguration extends ICaptchaConfiguration {

	String getUserInputID();

	int getTabIndex();

	SimplePersistenceProviderType getPersistenceProviderType();

	ISimplePersistenceProvider getPersistenceProvider();

	String getRedisHost();

	int getRedisPort();

	int getRedisConnectionTimeout();

	String getRedisPassword();

	boolean getRedisIsSSL();

	/**
	 * A list of socket addresses, whereas the file section holds memcachedAddress as a single
	 * string.
	 */
	List<InetSocketAddress> getMemcachedAddress();

	String getHSQLDBDatabase();

	String getHSQLDBUsername();

	String getHSQLDBPassword();

	String getYourAppBackendHostName();

	boolean isAccessControlAllowOriginHeaderEnabled();

	String getAccessControlAllowOriginHeaderValue();

	Boolean isContentTypeTextHtmlCharsetHeaderEnabled();

	String getContentTypeTextHtmlCharsetHeaderValue();

	List<SimpleCaptchaResourceSectionData> getUserDefinedHttpHeaders();
}
