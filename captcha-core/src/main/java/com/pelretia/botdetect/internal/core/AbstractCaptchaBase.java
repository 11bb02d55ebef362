/*
 * Holds the settings of one captcha and runs the code life cycle on top of the subclass's loadCode
 * and saveCode. The settings are copied from the configuration once, at construction, and then
 * change only through the setters. getImage creates or reuses a code, draws it and saves it back;
 * getSound only speaks a code that already exists; validate compares input with the code and then
 * removes it in the cases that consume it. The stored code text is always read through
 * CodeCrypto.decode with the id as key. One shared SecureRandom drives the code characters, the
 * style choice and the rendering noise.
 */
package com.pelretia.botdetect.internal.core;

import com.pelretia.botdetect.CodeStyle;
import com.pelretia.botdetect.HelpLinkMode;
import com.pelretia.botdetect.ImageFormat;
import com.pelretia.botdetect.ImageSize;
import com.pelretia.botdetect.ImageStyle;
import com.pelretia.botdetect.SoundFormat;
import com.pelretia.botdetect.SoundRegenerationMode;
import com.pelretia.botdetect.SoundStyle;
import com.pelretia.botdetect.configuration.ICaptchaConfiguration;
import com.pelretia.botdetect.internal.core.captchacode.Code;
import com.pelretia.botdetect.internal.core.captchacode.CodeGenerationPurpose;
import com.pelretia.botdetect.internal.core.captchacode.DisallowedCodeSubstrings;
import com.pelretia.botdetect.internal.core.captchacode.validation.ValidationAttemptOrigin;
import com.pelretia.botdetect.internal.infrastructure.crypto.CodeCrypto;
import com.pelretia.botdetect.internal.infrastructure.p.P;
import com.pelretia.botdetect.internal.infrastructure.p.PC;
import com.pelretia.botdetect.internal.infrastructure.text.StringHelper;
import com.pelretia.botdetect.internal.support.i18n.Localization;

import java.awt.Color;
import java.io.ByteArrayOutputStream;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The engine shared by the traditional and the Simple API: settings seeded from the configuration,
 * code generation, image, sound and validation. Subclasses only say where the codes are kept.
 */
abstract class AbstractCaptchaBase {

	/**
	 * Package-private so that CaptchaRendering draws its noise from this same generator.
	 */
	static final SecureRandom RANDOM = new SecureRandom();
	private static final String DIGITS = "0123456789";
	private static final String LETTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
	/**
	 * In LIMITED mode a code with a sound count of 4 is still spoken, while a count of 5 or more
	 * makes getSound return null.
	 */
	private static final int SOUND_LIMIT = 5;

	private final ICaptchaConfiguration configuration;
	/**
	 * Kept boxed so that getCodeLengthNullable can report an unset length; getCodeLength unboxes
	 * it.
	 */
	private Integer codeLength;
	private CodeStyle codeStyle;
	private List<String> disallowedCodeSubstringsList;
	/**
	 * This is the compiled form that generateCodeText consults; the list field beside it only
	 * feeds the getter.
	 */
	private DisallowedCodeSubstrings disallowedCodeSubstrings;
	private int codeTimeout;
	private List<ImageStyle> imageStyle;
	private ImageSize imageSize;
	private ImageFormat imageFormat;
	private Color customDarkColor;
	private Color customLightColor;
	private boolean soundEnabled;
	private List<SoundStyle> soundStyle;
	private SoundFormat soundFormat;
	private SoundRegenerationMode soundRegenerationMode;
	private Localization localization;
	private boolean helpLinkEnabled;
	private HelpLinkMode helpLinkMode;
	/**
	 * Starts as an empty PC and is replaced only by a non-null setPC, so validate with useP always
	 * has a PC to ask.
	 */
	private PC pc = new PC();

	AbstractCaptchaBase(ICaptchaConfiguration configuration) {
		this.configuration = configuration;
		this.codeLength = configuration.getCodeLength();
		this.codeStyle = configuration.getCodeStyle();
		// Goes through the setter so that the compiled DisallowedCodeSubstrings is built together
		// with the list.
		setDisallowedCodeSubstringsList(configuration.getDisallowedCodeSubstrings());
		this.codeTimeout = configuration.getCodeTimeout();
		this.imageStyle = configuration.getImageStyle();
		this.imageSize = configuration.getImageSize();
		this.imageFormat = configuration.getImageFormat();
		this.customDarkColor = configuration.getCustomDarkColor();
		this.customLightColor = configuration.getCustomLightColor();
		this.soundEnabled = configuration.isSoundEnabled();
		this.soundStyle = configuration.getSoundStyle();
		this.soundFormat = configuration.getSoundFormat();
		this.soundRegenerationMode = configuration.getSoundRegenerationMode();
		this.localization = new Localization(configuration.getLocale());
		this.helpLinkEnabled = configuration.isHelpLinkEnabled();
		this.helpLinkMode = configuration.getHelpLinkMode();
	}

	/** The stored code for the id, or null. */
	abstract Code loadCode(String id);

	/** Stores the code for the id; null removes it. */
	abstract void saveCode(String id, Code code);

	/**
	 * A UUID without its hyphens, which gives 32 lowercase hex characters.
	 */
	static String newId() {
		return UUID.randomUUID().toString().replace("-", "");
	}

	/**
	 * Builds a new map on each call, so a caller that changes it affects no other caller.
	 */
	public static Map<String, String> getProductInfo() {
		Map<String, String> info = new HashMap<String, String>();
		info.put("name", "Security Captcha");
		info.put("version", "1.0.0");
		return info;
	}

	/**
	 * Draws the code of the id, first generating a new one when there is none, it has timed out or
	 * its image was already drawn.
	 */
	public ByteArrayOutputStream getImage(String id) {
		Code code = loadCode(id);
		if (code == null || code.isDelayElapsed()
				|| !code.needsGeneration(CodeGenerationPurpose.IMAGE_GENERATION)) {
			// The new code reuses the same id, so the saveCode below overwrites the old entry
			// rather than adding a second one.
			code = new Code(generateCodeText(), this.codeTimeout, id);
		}
		// The style is picked again for every image, so redrawing the same code can use a
		// different style.
		ByteArrayOutputStream image = CaptchaRendering.drawImage(CodeCrypto.decode(code.getCodeText(), id),
				this.imageSize, choose(this.imageStyle, this.configuration.getDisabledImageStyles(),
						ImageStyle.values()), this.imageFormat, this.customDarkColor, this.customLightColor);
		// The code is marked before it is saved, so the stored copy carries the mark that the next
		// getImage checks.
		code.markGenerated(CodeGenerationPurpose.IMAGE_GENERATION);
		saveCode(id, code);
		return image;
	}

	/**
	 * Speaks the live code of the id; null when there is none or the LIMITED count is used up.
	 */
	public ByteArrayOutputStream getSound(String id) {
		Code code = loadCode(id);
		if (code == null || code.isDelayElapsed() || (this.soundRegenerationMode == SoundRegenerationMode.LIMITED
				&& code.getSoundCount() >= SOUND_LIMIT)) {
			// getSound never creates a code, so a sound request that comes before any image finds
			// nothing to speak.
			return null;
		}
		ByteArrayOutputStream sound = CaptchaRendering.speak(CodeCrypto.decode(code.getCodeText(), id),
				choose(this.soundStyle, this.configuration.getDisabledSoundStyles(), SoundStyle.values()),
				this.soundFormat);
		code.markGenerated(CodeGenerationPurpose.SOUND_GENERATION);
		saveCode(id, code);
		return sound;
	}

	/**
	 * Compares the trimmed input case-insensitively with the live code of the id. Server attempts
	 * always consume the code, client attempts only when they fail. With useP the PC must also
	 * hold a P for the id issued within the code timeout.
	 */
	public boolean validate(String input, String id, ValidationAttemptOrigin origin, boolean useP) {
		// Input that StringHelper.hasValue rejects, or a null id, fails before storage is read, so
		// nothing is removed.
		if (!StringHelper.hasValue(input) || id == null) {
			return false;
		}
		Code code = loadCode(id);
		if (code == null) {
			// An unknown id fails and saves nothing.
			return false;
		}
		// Input is trimmed and compared case-insensitively, so " 7ab " matches a code of "7AB". An
		// expired code fails, and it is then removed below.
		boolean result = !code.isDelayElapsed()
				&& input.trim().equalsIgnoreCase(CodeCrypto.decode(code.getCodeText(), id));
		if (result && useP) {
			P p = this.pc.getP(id);
			// With a timeout of 120 and a P issued at second 1000, the check passes at second 1120
			// (a difference of 120) but fails at 1121.
			result = p != null && System.currentTimeMillis() / 1000 - p.getSP() <= this.codeTimeout;
		}
		// A successful client attempt leaves the code stored, so a later server validation of the
		// same input can still succeed.
		if (!result || origin == ValidationAttemptOrigin.SERVER) {
			saveCode(id, null);
		}
		return result;
	}

	/**
	 * Builds the code character by character, leaving out each character that would complete a
	 * disallowed substring.
	 */
	private String generateCodeText() {
		// NUMERIC uses the 10 digits and ALPHA the 26 letters; any other style, null included,
		// uses all 36 characters.
		String characters = this.codeStyle == CodeStyle.NUMERIC ? DIGITS
				: this.codeStyle == CodeStyle.ALPHA ? LETTERS : LETTERS + DIGITS;
		StringBuilder code = new StringBuilder();
		while (code.length() < getCodeLength()) {
			// A raw list, tested below with contains((int) c), so the character is boxed as an
			// Integer; 'A' is looked up as 65.
			List disallowed = new ArrayList();
			if (this.disallowedCodeSubstrings != null) {
				disallowed.addAll(this.disallowedCodeSubstrings.getDisallowedCharacters());
				// For each length L from 2 to the current length plus one, the last L-1 characters
				// are the prefix. For code "AB", L=2 asks about prefix "B" and L=3 about prefix
				// "AB". On an empty code the loop does not run.
				for (int length = 2; length <= code.length() + 1; length++) {
					disallowed.addAll(this.disallowedCodeSubstrings.getDisallowedCharactersStartingWith(length,
							code.substring(code.length() - length + 1)));
				}
			}
			StringBuilder allowed = new StringBuilder();
			for (char c : characters.toCharArray()) {
				if (!disallowed.contains((int) c)) {
					allowed.append(c);
				}
			}
			// When every character is banned, the whole set is allowed again, so each pass still
			// appends one character and the loop ends.
			if (allowed.length() == 0) {
				allowed.append(characters);
			}
			code.append(allowed.charAt(RANDOM.nextInt(allowed.length())));
		}
		return code.toString();
	}

	/**
	 * A random style from the given list, or when it is empty from those not disabled.
	 */
	private static <T> T choose(List<T> styles, List<T> disabled, T[] all) {
		// A non-empty explicit list is used as it is and ignores the disabled list. Otherwise
		// every value that is not disabled is a candidate, and if all are disabled, every value is
		// a candidate again.
		List<T> candidates = new ArrayList<T>();
		if (styles != null && !styles.isEmpty()) {
			candidates.addAll(styles);
		} else {
			for (T style : all) {
				if (disabled == null || !disabled.contains(style)) {
					candidates.add(style);
				}
			}
		}
		if (candidates.isEmpty()) {
			candidates.addAll(Arrays.asList(all));
		}
		return candidates.get(RANDOM.nextInt(candidates.size()));
	}

	public ICaptchaConfiguration getConfiguration() {
		return this.configuration;
	}

	public int getCodeLength() {
		return this.codeLength;
	}

	public Integer getCodeLengthNullable() {
		return this.codeLength;
	}

	public void setCodeLength(int codeLength) {
		this.codeLength = codeLength;
	}

	public CodeStyle getCodeStyle() {
		return this.codeStyle;
	}

	public void setCodeStyle(CodeStyle codeStyle) {
		this.codeStyle = codeStyle;
	}

	public List<String> getDisallowedCodeSubstrings() {
		return this.disallowedCodeSubstringsList;
	}

	public void setDisallowedCodeSubstringsCsv(String disallowedCodeSubstringsCsv) {
		setDisallowedCodeSubstringsList(StringHelper.parseCsv(disallowedCodeSubstringsCsv));
	}

	/**
	 * fromList appends the defaults to the list it is given, so it gets a copy.
	 */
	public void setDisallowedCodeSubstringsList(List<String> disallowedCodeSubstringsList) {
		// A null list leaves the compiled set null, and generateCodeText then bans no character.
		this.disallowedCodeSubstringsList = disallowedCodeSubstringsList;
		this.disallowedCodeSubstrings = disallowedCodeSubstringsList == null ? null
				: DisallowedCodeSubstrings.fromList(new ArrayList<String>(disallowedCodeSubstringsList));
	}

	public int getCodeTimeout() {
		return this.codeTimeout;
	}

	public void setCodeTimeout(int codeTimeout) {
		this.codeTimeout = codeTimeout;
	}

	/**
	 * A null or empty list makes choose pick among the image styles that are not disabled.
	 */
	public void setImageStyle(List<ImageStyle> imageStyle) {
		this.imageStyle = imageStyle;
	}

	public ImageSize getImageSize() {
		return this.imageSize;
	}

	public void setImageSize(ImageSize imageSize) {
		this.imageSize = imageSize;
	}

	public ImageFormat getImageFormat() {
		return this.imageFormat;
	}

	public void setImageFormat(ImageFormat imageFormat) {
		this.imageFormat = imageFormat;
	}

	public Color getCustomDarkColor() {
		return this.customDarkColor;
	}

	public void setCustomDarkColor(Color customDarkColor) {
		this.customDarkColor = customDarkColor;
	}

	public Color getCustomLightColor() {
		return this.customLightColor;
	}

	public void setCustomLightColor(Color customLightColor) {
		this.customLightColor = customLightColor;
	}

	public boolean isSoundEnabled() {
		return this.soundEnabled;
	}

	public void setSoundEnabled(boolean soundEnabled) {
		this.soundEnabled = soundEnabled;
	}

	public void setSoundStyle(List<SoundStyle> soundStyle) {
		this.soundStyle = soundStyle;
	}

	public SoundFormat getSoundFormat() {
		return this.soundFormat;
	}

	public void setSoundFormat(SoundFormat soundFormat) {
		this.soundFormat = soundFormat;
	}

	public SoundRegenerationMode getSoundRegenerationMode() {
		return this.soundRegenerationMode;
	}

	public void setSoundRegenerationMode(SoundRegenerationMode soundRegenerationMode) {
		this.soundRegenerationMode = soundRegenerationMode;
	}

	public String getLocale() {
		return this.localization.getLocale();
	}

	/**
	 * Replaces the whole Localization, so an instance set earlier through setLocalization is
	 * dropped.
	 */
	public void setLocale(String locale) {
		this.localization = new Localization(locale);
	}

	public Localization getLocalization() {
		return this.localization;
	}

	public void setLocalization(Localization localization) {
		this.localization = localization;
	}

	public boolean isHelpLinkEnabled() {
		return this.helpLinkEnabled;
	}

	public void setHelpLinkEnabled(boolean helpLinkEnabled) {
		this.helpLinkEnabled = helpLinkEnabled;
	}

	public HelpLinkMode getHelpLinkMode() {
		return this.helpLinkMode;
	}

	public void setHelpLinkMode(HelpLinkMode helpLinkMode) {
		this.helpLinkMode = helpLinkMode;
	}

	public PC getPC() {
		return this.pc;
	}

	/**
	 * A null PC is ignored, so getPC() never returns null.
	 */
	public void setPC(PC pc) {
		if (pc != null) {
			this.pc = pc;
		}
	}
}
