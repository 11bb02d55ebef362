/*
 * Turns the parsed root element of the configuration file into typed sections. The constructor
 * walks the root's direct children once: every captchaStyle element becomes a style section kept
 * in document order, the first captchaPersistence and first captchaEndpoint elements become their
 * sections, and the root's leaf elements are flattened into one name-to-text map. Each global
 * getter checks that map for its element name and, only when present, wraps the whole map in a new
 * section object, so repeated calls return fresh objects that read the same values.
 */
package com.pelretia.botdetect.configuration;

import com.pelretia.botdetect.configuration.sections.SimpleBaseUrlSection;
import com.pelretia.botdetect.configuration.sections.SimpleCaptchaEndpointSection;
import com.pelretia.botdetect.configuration.sections.SimpleCaptchaPersistenceSection;
import com.pelretia.botdetect.configuration.sections.SimpleCaptchaStyleSection;
import com.pelretia.botdetect.configuration.sections.SimpleCodeTimeoutSection;
import com.pelretia.botdetect.configuration.sections.SimpleDisabledImageStylesSection;
import com.pelretia.botdetect.configuration.sections.SimpleDisabledSoundStylesSection;
import com.pelretia.botdetect.configuration.sections.SimpleErrorLoggingEnabledSection;
import com.pelretia.botdetect.configuration.sections.SimpleJavaScriptRequiredSection;
import com.pelretia.botdetect.configuration.sections.SimpleRequestFilterRepeatedRequestsAllowedSection;
import com.pelretia.botdetect.configuration.sections.SimpleSection;
import com.pelretia.botdetect.configuration.sections.SimpleServletRequestPathSection;
import com.pelretia.botdetect.configuration.sections.SimpleSoundPackagesFolderSection;
import com.pelretia.botdetect.configuration.sections.SimpleTestModeEnabledSection;
import com.pelretia.botdetect.configuration.sections.SimpleWarnAboutMissingSoundPackagesSection;
import com.pelretia.botdetect.configuration.sections.SimpleYourAppBackendHostNameSection;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.w3c.dom.Element;

/**
 * The settings of the configuration file: any number of captchaStyle sections, the
 * captchaPersistence and captchaEndpoint sections, and the global settings as leaf elements of
 * the root. A getter returns null when its element is absent. Everything is read when the object
 * is built, so it can be shared between threads.
 */
public class SimpleCaptchaFileConfiguration {

	/**
	 * Document order matters: getCaptchaStyleSectionByName returns the first section with a
	 * matching name, so a later section with the same name is never reached.
	 */
	private final List<SimpleCaptchaStyleSection> captchaStyleSections = new ArrayList<SimpleCaptchaStyleSection>();
	private final SimpleCaptchaPersistenceSection captchaPersistenceSection;
	private final SimpleCaptchaEndpointSection captchaEndpointSection;
	/**
	 * Only read after construction: this class calls containsKey on it and the section objects
	 * call only get.
	 */
	private final Map<String, String> globalValues;

	public SimpleCaptchaFileConfiguration(Element root) {
		for (Element style : SimpleSection.getChildElements(root, "captchaStyle")) {
			captchaStyleSections.add(new SimpleCaptchaStyleSection(style));
		}
		List<Element> persistence = SimpleSection.getChildElements(root, "captchaPersistence");
		// Any captchaPersistence elements after the first are ignored; with none at all the getter
		// returns null rather than an empty section.
		captchaPersistenceSection = persistence.isEmpty() ? null : new SimpleCaptchaPersistenceSection(persistence.get(0));
		List<Element> endpoint = SimpleSection.getChildElements(root, "captchaEndpoint");
		// Same first-only rule as for captchaPersistence.
		captchaEndpointSection = endpoint.isEmpty() ? null : new SimpleCaptchaEndpointSection(endpoint.get(0));
		// Only the root's childless elements land here, so captchaStyle, captchaPersistence and
		// captchaEndpoint, which have element children, stay out of the map unless written empty.
		globalValues = SimpleSection.readLeafValues(root);
	}

	/**
	 * The captchaStyle section whose name element equals the given name, or null.
	 */
	public SimpleCaptchaStyleSection getCaptchaStyleSectionByName(String name) {
		for (SimpleCaptchaStyleSection section : captchaStyleSections) {
			// A section without a name element is skipped, and passing null as the name finds
			// nothing, since equals(null) is false.
			if (section.getName() != null && section.getName().equals(name)) {
				return section;
			}
		}
		return null;
	}

	public SimpleCaptchaPersistenceSection getCaptchaPersistenceSection() {
		return captchaPersistenceSection;
	}

	public SimpleCaptchaEndpointSection getCaptchaEndpointSection() {
		return captchaEndpointSection;
	}

	public SimpleRequestFilterRepeatedRequestsAllowedSection getRequestFilterRepeatedRequestsAllowedSection() {
		return globalSection("requestFilterRepeatedRequestsAllowed", SimpleRequestFilterRepeatedRequestsAllowedSection::new);
	}

	public SimpleServletRequestPathSection getServletRequestPathSection() {
		return globalSection("servletRequestPath", SimpleServletRequestPathSection::new);
	}

	public SimpleCodeTimeoutSection getCodeTimeoutSection() {
		return globalSection("codeTimeout", SimpleCodeTimeoutSection::new);
	}

	public SimpleBaseUrlSection getBaseUrlSection() {
		return globalSection("baseUrl", SimpleBaseUrlSection::new);
	}

	public SimpleYourAppBackendHostNameSection getYourAppBackendHostNameSection() {
		return globalSection("yourAppBackendHostName", SimpleYourAppBackendHostNameSection::new);
	}

	public SimpleJavaScriptRequiredSection getJavaScriptRequiredSection() {
		return globalSection("javaScriptRequired", SimpleJavaScriptRequiredSection::new);
	}

	public SimpleWarnAboutMissingSoundPackagesSection getWarnAboutMissingSoundPackagesSection() {
		return globalSection("warnAboutMissingSoundPackages", SimpleWarnAboutMissingSoundPackagesSection::new);
	}

	public SimpleSoundPackagesFolderSection getSoundPackagesFolderSection() {
		return globalSection("soundPackagesFolder", SimpleSoundPackagesFolderSection::new);
	}

	public SimpleTestModeEnabledSection getTestModeEnabledSection() {
		return globalSection("testModeEnabled", SimpleTestModeEnabledSection::new);
	}

	public SimpleDisabledImageStylesSection getDisabledImageStylesSection() {
		return globalSection("disabledImageStyles", SimpleDisabledImageStylesSection::new);
	}

	public SimpleDisabledSoundStylesSection getDisabledSoundStylesSection() {
		return globalSection("disabledSoundStyles", SimpleDisabledSoundStylesSection::new);
	}

	public SimpleErrorLoggingEnabledSection getErrorLoggingEnabledSection() {
		return globalSection("errorLoggingEnabled", SimpleErrorLoggingEnabledSection::new);
	}

	private <T> T globalSection(String elementName, Function<Map<String, String>, T> create) {
		// Each section receives the whole global map, not just its own entry. An element present
		// but empty still counts, as the map holds it with an empty string; e.g. <codeTimeout/>
		// yields a section whose getCodeTimeout throws NumberFormatException on
		// Integer.valueOf("").
		return globalValues.containsKey(elementName) ? create.apply(globalValues) : null;
	}
}
