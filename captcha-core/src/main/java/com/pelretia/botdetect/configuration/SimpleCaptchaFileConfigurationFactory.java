package com.pelretia.botdetect.configuration;

import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Reads the captcha configuration file (botdetect.xml) into a SimpleCaptchaFileConfiguration.
 */
public final class SimpleCaptchaFileConfigurationFactory {

	private SimpleCaptchaFileConfigurationFactory() {
	}

	/**
	 * Parses the stream, which is closed afterwards. XML is the only format. A file that cannot be
	 * parsed throws IllegalStateException.
	 */
	public static SimpleCaptchaFileConfiguration loadConfig(SimpleCaptchaConfigurationFileFormat format,
			InputStream stream) {
		// The stream is closed even when parsing fails.
		try (InputStream in = stream) {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			return new SimpleCaptchaFileConfiguration(
					factory.newDocumentBuilder().parse(in).getDocumentElement());
		} catch (Exception ex) {
			throw new IllegalStateException("The captcha configuration file could not be read", ex);
		}
	}
}
