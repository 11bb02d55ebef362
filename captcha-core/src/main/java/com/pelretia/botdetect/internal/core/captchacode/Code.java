/*
 * Holds one captcha code, stored encoded with the captcha id, along with its creation time,
 * whether an image was made for it and how many sounds were made for it. markGenerated records
 * each rendering and needsGeneration reads that record back. isDelayElapsed and isExpired compare
 * the whole seconds since construction against a given delay and an age limit that is derived from
 * the code's length.
 */
package com.pelretia.botdetect.internal.core.captchacode;

import com.pelretia.botdetect.internal.infrastructure.crypto.CodeCrypto;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

public class Code implements Serializable {

	private static final long serialVersionUID = 1L;
	private String codeText;
	private int delaySeconds;
	private int maxAgeSeconds;
	private Date generatedAt;
	private boolean imageGenerated;
	private boolean soundGenerated;
	private int soundCount;
	/**
	 * Grows by one Calendar per recordCalendar call.
	 */
	private List calendars;

	public Code(String codeText, int delaySeconds, String captchaId) {
		// The raw text is kept only in encoded form, so getCodeText returns the encoded value and
		// never the raw one.
		this.codeText = CodeCrypto.encode(codeText, captchaId);
		this.generatedAt = new Date();
		this.calendars = new LinkedList();
		this.delaySeconds = delaySeconds;
		// For example, 5 characters give 1 + 0.5 * 4 = 3 seconds, and 6 characters give 3.5,
		// truncated to 3. An empty code gives 0, so isExpired is true at once.
		this.maxAgeSeconds = (int) (1 + 0.5 * (codeText.length() - 1));
	}

	public final String getCodeText() {
		return this.codeText;
	}

	private Date getGeneratedAt() {
		return this.generatedAt;
	}

	private int getDelaySeconds() {
		return this.delaySeconds;
	}

	private int getMaxAgeSeconds() {
		return this.maxAgeSeconds;
	}

	private int elapsedSeconds() {
		Date now = new Date();
		// The milliseconds are truncated to whole seconds, so 1999 ms counts as 1. A clock that
		// now reads earlier than generatedAt gives 0 rather than a negative value.
		return (now.getTime() > this.generatedAt.getTime() ? (int) ((now
				.getTime() - this.generatedAt.getTime()) / 1000) : 0);
	}

	public final boolean getImageGenerated() {
		return this.imageGenerated;
	}

	private void setImageGenerated(boolean value) {
		imageGenerated = true;
	}

	private boolean getSoundGenerated() {
		return this.soundGenerated;
	}

	private void setSoundGenerated(boolean value) {
		this.soundGenerated = true;
	}

	public final int getSoundCount() {
		return soundCount;
	}

	private void setSoundCount(int value) {
		soundCount = value;
	}

	public final void recordCalendar() {
		this.calendars.add(Calendar.getInstance());
	}

	/**
	 * An image is needed until it is marked generated. SOUND_GENERATION and OTHER always report
	 * that generation is needed. An unmatched value keeps generated true and so returns false.
	 */
	public final boolean needsGeneration(CodeGenerationPurpose purpose) {
		boolean generated = true;

		switch (purpose) {
		case IMAGE_GENERATION:
			generated = this.imageGenerated;
			break;

		case SOUND_GENERATION:
			generated = false;
			break;

		case OTHER:
			generated = false;
			break;

		default:
			System.err.println("Unknown CodeGenerationPurposeValue!");
			break;
		}

		return !generated;
	}

	public final boolean isDelayElapsed() {
		boolean result = true;

		// a zero delay never counts as elapsed
		if (this.delaySeconds == 0) {
			result = false;
		} else if (this.elapsedSeconds() < this.delaySeconds) {
			result = false;
		}

		return result;
	}

	public final boolean isExpired() {
		return this.elapsedSeconds() >= this.maxAgeSeconds;
	}

	public final void markGenerated(CodeGenerationPurpose purpose) {
		switch (purpose) {
		case IMAGE_GENERATION:
			this.imageGenerated = true;
			break;

		case SOUND_GENERATION:
			this.soundGenerated = true;
			// Each sound marking adds one, with no upper bound.
			this.soundCount++;
			break;

		case OTHER:
			break;

		default:
			System.err.println("Unknown CodeGenerationPurposeValue!");
			break;
		}
	}

}
