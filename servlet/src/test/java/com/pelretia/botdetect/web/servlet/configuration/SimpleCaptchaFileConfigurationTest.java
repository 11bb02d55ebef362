/*
 * Writes a botdetect.xml to a temporary folder, points a mock servlet context at it, and checks
 * what the file configuration classes read back. The checks cover per-style settings found by
 * name, the global code timeout and endpoint path, the persistence provider and the endpoint
 * headers. contextWithConfigFile is public so tests in other packages can build a context from the
 * same file.
 */
package com.pelretia.botdetect.web.servlet.configuration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelretia.botdetect.configuration.CaptchaConfigFileNotFoundException;
import com.pelretia.botdetect.configuration.sections.models.SimpleCaptchaResourceSectionData;
import com.pelretia.botdetect.persistence.SimplePersistenceProviderType;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.mock.web.MockServletContext;

public class SimpleCaptchaFileConfigurationTest {

	/**
	 * One style named contactCaptcha with an unparsable imageHeight, an in-memory HSQLDB provider,
	 * one extra header for image requests, and two settings outside any style; the assertions
	 * below depend on each of these values.
	 */
	public static final String BOTDETECT_XML = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
			+ "<botdetect>\n"
			+ "  <captchaStyle><name>contactCaptcha</name><userInputID>captchaCode</userInputID>"
			+ "<codeLength>4</codeLength><imageWidth>300</imageWidth><imageHeight>abc</imageHeight>"
			+ "<soundEnabled>false</soundEnabled></captchaStyle>\n"
			+ "  <captchaPersistence><persistenceProviderType>hsqldb</persistenceProviderType>"
			+ "<hsqldbDatabase>jdbc:hsqldb:mem:h4_simple_test</hsqldbDatabase></captchaPersistence>\n"
			+ "  <captchaEndpoint><accessControlAllowOriginHeaderEnabled>true</accessControlAllowOriginHeaderEnabled>"
			+ "<httpHeaders><httpHeader><targetRequestType>image</targetRequestType>"
			+ "<httpHeaderName>X-Test</httpHeaderName><httpHeaderValue>1</httpHeaderValue></httpHeader></httpHeaders>"
			+ "</captchaEndpoint>\n"
			+ "  <codeTimeout>600</codeTimeout>\n"
			+ "  <servletRequestPath>/simple-captcha-endpoint</servletRequestPath>\n"
			+ "</botdetect>\n";

	/**
	 * A servlet context whose BDC_configFileLocation points at a botdetect.xml written to dir.
	 */
	public static MockServletContext contextWithConfigFile(Path dir) throws Exception {
		// dir is created by JUnit's TempDir for each test and deleted afterwards, so each test
		// writes its own copy.
		File file = dir.resolve("botdetect.xml").toFile();
		Files.write(file.toPath(), BOTDETECT_XML.getBytes(StandardCharsets.UTF_8));
		MockServletContext context = new MockServletContext();
		context.addInitParameter("BDC_configFileLocation", file.getAbsolutePath());
		return context;
	}

	@Test
	void readsStyleByNameGlobalsPersistenceAndEndpointSettings(@TempDir Path dir) throws Exception {
		SimpleCaptchaFileConfigurationManager manager = new SimpleCaptchaFileConfigurationManager(contextWithConfigFile(dir));

		// The third argument picks the style by name, while codeTimeout and servletRequestPath sit
		// outside captchaStyle yet are still read for this style.
		SimpleCaptchaConfiguration contact = new SimpleCaptchaConfiguration(null, manager.loadConfig(), "contactCaptcha");
		assertEquals("captchaCode", contact.getUserInputID());
		assertEquals(4, contact.getCodeLength());
		assertEquals(300, contact.getImageSize().getWidth());
		// The height text abc cannot be parsed, so 50 is used, while the valid width of 300 is
		// kept.
		assertEquals(50, contact.getImageSize().getHeight());
		assertFalse(contact.isSoundEnabled());
		assertEquals(600, contact.getCodeTimeout());
		assertEquals("/simple-captcha-endpoint", contact.getServletRequestPath());
		assertEquals(SimplePersistenceProviderType.HSQLDB, contact.getPersistenceProviderType());
		assertEquals("jdbc:hsqldb:mem:h4_simple_test", contact.getHSQLDBDatabase());
		assertTrue(contact.isAccessControlAllowOriginHeaderEnabled());
		List<SimpleCaptchaResourceSectionData> headers = contact.getUserDefinedHttpHeaders();
		// The file defines exactly one header, so only the first entry is checked.
		assertEquals("X-Test", headers.get(0).getHttpHeaderName());

		// A name with no matching style gets no user input id, and sound stays enabled, unlike
		// contactCaptcha.
		SimpleCaptchaConfiguration other = new SimpleCaptchaConfiguration(null, manager.loadConfig(), "otherCaptcha");
		assertNull(other.getUserInputID());
		assertTrue(other.isSoundEnabled());
	}

	@Test
	void missingFileThrowsConfigFileNotFound(@TempDir Path dir) {
		MockServletContext context = new MockServletContext();
		// The path names a file that is never written, so loadConfig must throw rather than return
		// defaults.
		context.addInitParameter("BDC_configFileLocation", dir.resolve("missing.xml").toString());

		assertThrows(CaptchaConfigFileNotFoundException.class,
				() -> new SimpleCaptchaFileConfigurationManager(context).loadConfig());
	}
}
