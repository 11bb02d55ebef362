/*
 * Loads the CAPTCHA configuration from a file and keeps both the parsed result and the file's
 * last-modified time in a static cache shared by every instance. loadConfig reuses the cached
 * configuration while the file's current timestamp matches the cached one; otherwise it re-reads
 * the file and stores the new data and timestamp. The location comes from a context parameter,
 * then a context attribute, then a default under WEB-INF. Its prefix decides whether the file is
 * read through the servlet context, from the classpath or from the file system.
 */
package com.pelretia.botdetect.web.servlet.configuration;

import com.pelretia.botdetect.configuration.CaptchaConfigFileNotFoundException;
import com.pelretia.botdetect.configuration.SimpleCaptchaConfigurationFileFormat;
import com.pelretia.botdetect.configuration.SimpleCaptchaFileConfiguration;
import com.pelretia.botdetect.persistence.StaticMemberPersistenceProvider;
import com.pelretia.botdetect.configuration.SimpleCaptchaFileConfigurationFactory;
import com.pelretia.botdetect.internal.infrastructure.resources.Resources;
import com.pelretia.botdetect.internal.infrastructure.text.StringHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

/**
 * Manager is responsible for retrieving a configuration from a file.
 */
public class SimpleCaptchaFileConfigurationManager implements ISimpleConfigurationManager {
	
	/**
	 * Cache keys for the parsed configuration and the timestamp it was read at; the two are always
	 * written together by loadConfig.
	 */
	public static final String CONFIG_FILE_DATA_KEY = "BDC_configFileData";
	public static final String CONFIG_FILE_LAST_MODIFIED_KEY = "BDC_configFileLastModified";
	
	private final ServletContext servletContext;
	/**
	 * Static, so each constructor reassigns the same provider, and the cached configuration is
	 * shared across instances even though servletContext is per instance.
	 */
	private static StaticMemberPersistenceProvider cache;	
	
	/**
	 * Constructor.
	 * @param request page request
	 */
	public SimpleCaptchaFileConfigurationManager(HttpServletRequest request)
	{
		// getSession(true) creates a session if none exists, here only to reach the servlet
		// context.
		servletContext = request.getSession(true).getServletContext();
		cache = StaticMemberPersistenceProvider.getInstance();
	}
	
	/**
	 * Constructor.
	 * @param servletContext servlet context
	 */
	public SimpleCaptchaFileConfigurationManager(ServletContext servletContext) {
		this.servletContext = servletContext;
		cache = StaticMemberPersistenceProvider.getInstance();
	}

	@Override
	public SimpleCaptchaFileConfiguration loadConfig() {
		SimpleCaptchaFileConfiguration result = null;
		// A timestamp of 0 counts as updated, so when the file time cannot be read the cache is
		// bypassed and the file is parsed on every call.
		if (!isConfigFileUpdated()) {
			result = loadConfigFromCache();
		}
		
		// reload from file when updated or not cached yet
		if (result == null) {
			result = loadConfigFromFile();
			saveConfigDataInCache(result);
			// The timestamp is read again here rather than reusing the one from the update check.
			saveLastModifiedOfConfigFileInCache();
		}

		return result;
	}

	protected SimpleCaptchaFileConfiguration loadConfigFromFile() {
		SimpleCaptchaFileConfiguration config = null;
		String configFileLocation = getConfigFileLocation();

		try {
			// A missing WEB-INF or classpath resource is reported as FileNotFoundException by
			// getConfigResourceAsStream and rewrapped here with the location in the message.
			config = SimpleCaptchaFileConfigurationFactory.loadConfig(
					getConfigFileFormat(),
					getConfigResourceAsStream(configFileLocation));
		} catch (FileNotFoundException e) {
			throw new CaptchaConfigFileNotFoundException(String.format(
					Resources.getCaptchaConfigFileNotFoundErrorMessage(),
					configFileLocation));
		}
		
		return config;
	}

	protected static SimpleCaptchaFileConfiguration loadConfigFromCache() {
		// A null result makes loadConfig treat the cache as empty and load from the file.
		return (SimpleCaptchaFileConfiguration) cache.load(CONFIG_FILE_DATA_KEY);
	}
	
	/**
	 * Subclasses may override this to pick another format; this class always answers XML.
	 */
	protected SimpleCaptchaConfigurationFileFormat getConfigFileFormat() {
		return SimpleCaptchaConfigurationFileFormat.XML;
	}	
	
	protected static void saveConfigDataInCache(SimpleCaptchaFileConfiguration config) {
		cache.save(CONFIG_FILE_DATA_KEY, config);
	}

	protected String getConfigFileLocation() {
		String result;
		
		// context parameter
		SimpleBotDetectConfigurationParameter configParameter = new SimpleBotDetectConfigurationParameter(servletContext);
		result = configParameter.getConfigFileLocation();
		if (StringHelper.hasValue(result)) {
			return result;
		}

		// context attribute
		SimpleBotDetectConfigurationAttribute configAttribute = new SimpleBotDetectConfigurationAttribute(servletContext); 
		result = configAttribute.getConfigFileLocation();
		if (StringHelper.hasValue(result)) {
			return result;
		}
		
		return "/WEB-INF/botdetect.xml";
	}

	protected InputStream getConfigResourceAsStream(String configFileLocation) throws FileNotFoundException {
		InputStream result = null;
		if (configFileLocation.startsWith("/WEB-INF")) {
			result = servletContext.getResourceAsStream(configFileLocation);
			if (result == null)
				throw new FileNotFoundException();
		} else if (configFileLocation.startsWith("/resources")) {
			// For example, "/resources/botdetect.xml" becomes "/botdetect.xml", and the leading
			// slash makes Class.getResourceAsStream resolve it from the classpath root.
			String classpathResourceName = configFileLocation.replaceFirst("^\\/resources", "");				
			result = SimpleCaptchaFileConfigurationManager.class.getResourceAsStream(classpathResourceName);			
			if (result == null)
				throw new FileNotFoundException();
		} else {
			// Any other value is taken as a file-system path; FileInputStream throws
			// FileNotFoundException itself when the file is absent.
			result = new FileInputStream(new File(configFileLocation));
		}
			
		return result;
	}

	protected long getLastModifiedOfConfigFile() {
		String configFileLocation = getConfigFileLocation();
		long result = 0;
		// Any exception, such as a missing resource, leaves the result at 0.
		try {
			if (configFileLocation.startsWith("/WEB-INF")) {
				File configFile = new File(servletContext.getRealPath(configFileLocation));
				result = configFile.lastModified(); 
			} else if (configFileLocation.startsWith("/resources")) {
				String classpathResourceName = configFileLocation.replaceFirst("^\\/resources", "");				
				result = SimpleCaptchaFileConfigurationManager.class.getResource(classpathResourceName).openConnection().getLastModified();
			} else {
				File configFile = new File(configFileLocation);
				result = configFile.lastModified();
			}
		} catch(Exception ex) {
		}

		return result;
	}

	protected void saveLastModifiedOfConfigFileInCache() {
		final long lastModifiedOfConfigFile = getLastModifiedOfConfigFile();
		
		cache.save(CONFIG_FILE_LAST_MODIFIED_KEY, lastModifiedOfConfigFile);
	}
	
	protected static long getLastModifiedOfConfigFileFromCache() {	
		final long result;
		if (cache.contains(CONFIG_FILE_LAST_MODIFIED_KEY)) {
			// Unboxes the Long stored by saveLastModifiedOfConfigFileInCache.
			result = (Long)cache.load(CONFIG_FILE_LAST_MODIFIED_KEY);			
		} else {
			// With nothing cached, 0 differs from any real file time, which forces the first load.
			result = 0L;
		}
		
		return result;
	}

	protected boolean isConfigFileUpdated() {
		boolean result = false;
		
		final long lastModifiedOfConfigFile = getLastModifiedOfConfigFile();		
		if (lastModifiedOfConfigFile == 0) {
			// if config file update time is undefined
			result = true;
		} else {
			// For example, a file time of 1700 against a cached 1600 returns true and triggers a
			// reload, while equal values return false and the cache is used.
			result = lastModifiedOfConfigFile != getLastModifiedOfConfigFileFromCache(); 
		}

		return result;
	}
}
