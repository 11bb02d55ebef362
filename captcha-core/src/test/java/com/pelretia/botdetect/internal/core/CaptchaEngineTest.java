/*
 * Exercises the captcha engine through CaptchaBase and SimpleCaptchaBase: the length and style of
 * generated codes, image size and format, sound format and regeneration limits, validation rules
 * and code timeout. Configurations are dynamic proxies filled from name-value pairs, and the
 * simple engine persists to an in-memory HSQLDB database. Tests get the expected code by decoding
 * the stored code text with the captcha id.
 */
package com.pelretia.botdetect.internal.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelretia.botdetect.CodeStyle;
import com.pelretia.botdetect.ImageFormat;
import com.pelretia.botdetect.ImageSize;
import com.pelretia.botdetect.ImageStyle;
import com.pelretia.botdetect.SoundFormat;
import com.pelretia.botdetect.SoundRegenerationMode;
import com.pelretia.botdetect.configuration.ISimpleCaptchaConfiguration;
import com.pelretia.botdetect.internal.core.captchacode.Code;
import com.pelretia.botdetect.internal.core.captchacode.validation.ValidationAttemptOrigin;
import com.pelretia.botdetect.internal.infrastructure.crypto.CodeCrypto;
import com.pelretia.botdetect.persistence.providers.hsqldb.HSQLDBConnection;
import com.pelretia.botdetect.persistence.providers.hsqldb.HSQLDBPersistenceProvider;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;

import org.junit.jupiter.api.Test;

class CaptchaEngineTest {

	private static final ValidationAttemptOrigin SERVER = ValidationAttemptOrigin.SERVER;
	private static final ValidationAttemptOrigin CLIENT = ValidationAttemptOrigin.CLIENT;

	/** A configuration answering the given settings, and false, 0 or null for the rest. */
	private static ISimpleCaptchaConfiguration configuration(Object... settings) {
		// Maps method names of ISimpleCaptchaConfiguration to return values; these defaults hold
		// unless a pair in settings overrides them.
		Map<String, Object> values = new HashMap<String, Object>();
		values.put("getCodeLength", 5);
		values.put("getCodeStyle", CodeStyle.ALPHANUMERIC);
		values.put("getCodeTimeout", 1200);
		values.put("getImageSize", new ImageSize(180, 60));
		values.put("getImageFormat", ImageFormat.PNG);
		values.put("getCustomDarkColor", Color.BLACK);
		values.put("getCustomLightColor", Color.WHITE);
		values.put("getSoundFormat", SoundFormat.WAV_PCM_16BIT_8KHZ);
		values.put("getSoundRegenerationMode", SoundRegenerationMode.LIMITED);
		values.put("getLocale", "en-US");
		for (int i = 0; i < settings.length; i += 2) {
			// Settings alternate name and value, so ("getCodeLength", 8) makes getCodeLength
			// return 8.
			values.put((String) settings[i], settings[i + 1]);
		}
		return (ISimpleCaptchaConfiguration) Proxy.newProxyInstance(CaptchaEngineTest.class.getClassLoader(),
				new Class<?>[] { ISimpleCaptchaConfiguration.class }, (proxy, method, args) -> {
					Object value = values.get(method.getName());
					Class<?> type = method.getReturnType();
					// A missing value becomes null for object types and false or 0 for primitive
					// ones, because a proxy may not return null where a primitive is declared.
					return value != null || !type.isPrimitive() ? value : type == boolean.class ? (Object) false : (Object) 0;
				});
	}

	private static SimpleCaptchaBase simple(Object... settings) {
		// HSQLDBConnection reuses one connection per URL, user and password, so every call here
		// shares the same in-memory database and table.
		HSQLDBConnection connection = new HSQLDBConnection("jdbc:hsqldb:mem:bdc_engine_test", "SA", "");
		return new SimpleCaptchaBase("engineTest", configuration(settings),
				new HSQLDBPersistenceProvider(connection.getConnection(), 1200));
	}

	private static String code(AbstractCaptchaBase base, String id) {
		// The stored code text is encoded; decoding it with the same id gives the plain code a
		// user would type.
		return CodeCrypto.decode(base.loadCode(id).getCodeText(), id);
	}

	@Test
	void codeHasTheConfiguredLengthAndStyleAndNoDisallowedSubstring() {
		// Indexed by each CodeStyle's ordinal, so their order must follow the order in which the
		// enum declares its styles.
		String[] patterns = { "[0-9]{8}", "[A-Z]{8}", "[A-Z0-9]{8}" };
		for (CodeStyle style : CodeStyle.values()) {
			CaptchaBase base = new CaptchaBase("c", configuration("getCodeLength", 8, "getCodeStyle", style,
					"getDisallowedCodeSubstrings", Arrays.asList("1", "22", "a", "bc")));
			for (int i = 0; i < 100; i++) {
				String id = AbstractCaptchaBase.newId();
				base.getImage(id);
				String code = code(base, id);
				assertTrue(code.matches(patterns[style.ordinal()]), code);
				// The configured "a" and "bc" are checked in upper case, since the codes hold only
				// upper-case letters and digits; "VV" is checked as well, although it was not
				// configured.
				for (String disallowed : new String[] { "1", "22", "A", "BC", "VV" }) {
					assertFalse(code.contains(disallowed), code);
				}
			}
		}
	}

	@Test
	void imageIsDrawnAtTheConfiguredSizeInEachFormatAndEachDrawingGetsANewCode() throws Exception {
		for (ImageFormat format : ImageFormat.values()) {
			for (ImageStyle style : ImageStyle.values()) {
				CaptchaBase base = new CaptchaBase("c", configuration("getImageFormat", format,
						"getImageStyle", Arrays.asList(style)));
				String id = base.getInstanceId();
				BufferedImage image = ImageIO.read(new ByteArrayInputStream(base.getImage(id).toByteArray()));
				assertEquals(180, image.getWidth(), format + " " + style);
				assertEquals(60, image.getHeight(), format + " " + style);
				Code first = base.getCodeCollection().get(id);
				base.getImage(id);
				// Each getImage call stores a new Code object for the id, so the one from the
				// first drawing is no longer held.
				assertNotSame(first, base.getCodeCollection().get(id));
			}
		}
	}

	@Test
	void soundIsAWaveInTheConfiguredFormatOnlyForALiveCodeAndWithinTheLimit() throws Exception {
		// Each row gives the sample rate and bits per sample for one SoundFormat, indexed by
		// ordinal.
		float[][] expected = { { 8000, 8 }, { 8000, 16 }, { 16000, 16 } };
		for (SoundFormat format : SoundFormat.values()) {
			SimpleCaptchaBase base = simple("getSoundFormat", format);
			String id = base.getCaptchaId();
			// No image has been drawn for the id yet, so there is no code to speak.
			assertNull(base.getSound(id));
			base.getImage(id);
			for (int i = 0; i < 5; i++) {
				AudioFormat audio = AudioSystem.getAudioInputStream(
						new ByteArrayInputStream(base.getSound(id).toByteArray())).getFormat();
				assertEquals(expected[format.ordinal()][0], audio.getSampleRate(), format.name());
				assertEquals((int) expected[format.ordinal()][1], audio.getSampleSizeInBits(), format.name());
				assertEquals(1, audio.getChannels());
			}
			// Under LIMITED the sixth sound request for one code gets null; switching to UNLIMITED
			// lifts that limit.
			assertNull(base.getSound(id));
			base.setSoundRegenerationMode(SoundRegenerationMode.UNLIMITED);
			assertNotNull(base.getSound(id));
		}
	}

	@Test
	void validationRules() {
		for (AbstractCaptchaBase base : new AbstractCaptchaBase[] { new CaptchaBase("c", configuration()), simple() }) {
			String id = AbstractCaptchaBase.newId();
			assertFalse(base.validate("ABCDE", id, SERVER, false));
			base.getImage(id);
			// Null and empty attempts fail without consuming the code, since the client check
			// below still succeeds.
			assertFalse(base.validate(null, id, SERVER, false));
			assertFalse(base.validate("", id, SERVER, false));
			// client attempts keep a right code, server attempts consume it
			String right = code(base, id);
			// Surrounding spaces and lower case are accepted, so input is trimmed and compared
			// without regard to case.
			assertTrue(base.validate(" " + right.toLowerCase() + " ", id, CLIENT, false));
			assertTrue(base.validate(right, id, SERVER, false));
			assertFalse(base.validate(right, id, SERVER, false));

			// a wrong client attempt consumes the code
			base.getImage(id);
			right = code(base, id);
			assertFalse(base.validate(right + "X", id, CLIENT, false));
			assertFalse(base.validate(right, id, SERVER, false));

			// with useP the PC must hold a P for the id
			base.getImage(id);
			// No P has been generated for this id, so with useP true even the right code fails.
			assertFalse(base.validate(code(base, id), id, SERVER, true));
			base.getImage(id);
			base.getPC().genP(id, base.getCodeTimeout());
			assertTrue(base.validate(code(base, id), id, SERVER, true));
		}
	}

	@Test
	void timedOutCodeGivesNoSoundAndFailsValidation() throws Exception {
		List<AbstractCaptchaBase> bases = Arrays.asList(new CaptchaBase("c", configuration()), simple());
		String id = AbstractCaptchaBase.newId();
		String[] codes = new String[2];
		for (int i = 0; i < 2; i++) {
			// A one-second timeout together with the 1100 ms sleep below leaves both codes expired
			// while keeping the test short.
			bases.get(i).setCodeTimeout(1);
			bases.get(i).getImage(id);
			codes[i] = code(bases.get(i), id);
		}
		Thread.sleep(1100);
		for (int i = 0; i < 2; i++) {
			assertNull(bases.get(i).getSound(id));
			assertFalse(bases.get(i).validate(codes[i], id, CLIENT, false));
			// Both engines must report the expired code as gone, not just reject it.
			assertNull(bases.get(i).loadCode(id));
		}
	}
}
